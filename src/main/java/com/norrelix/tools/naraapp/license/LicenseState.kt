/*
 * Models the states of a license as a sealed set of cases, so a when expression over LicenseState
 * can cover each case without an else branch.
 */
package com.norrelix.tools.naraapp.license

sealed interface LicenseState {
    data object Missing : LicenseState
    data object Checking : LicenseState
    data class Active(
        val keyPrefix: String,
        val firstActivation: Boolean,
        val transferAvailableAt: Long?,
        val userNickname: String? = null,
    ) : LicenseState
    data class BoundElsewhere(
        val transferAvailableAt: Long?,
        val canTransferNow: Boolean,
    ) : LicenseState
    data class Rejected(val reason: String, val message: String) : LicenseState
    data class Offline(val message: String) : LicenseState
}
