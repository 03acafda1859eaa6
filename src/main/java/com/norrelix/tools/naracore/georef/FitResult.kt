/*
 * Outcome of fitting an Affine: Success carries the transform with residuals and RMSE in meters,
 * while Failure carries one of two reasons.
 */
package com.norrelix.tools.naracore.georef

sealed interface FitResult {
    data class Success(
        val transform: Affine,
        val residualsMeters: List<Double>,
        val rmseMeters: Double,
        val exactFit: Boolean,
    ) : FitResult

    data class Failure(val reason: Reason) : FitResult {
        enum class Reason { TOO_FEW_POINTS, DEGENERATE }
    }
}
