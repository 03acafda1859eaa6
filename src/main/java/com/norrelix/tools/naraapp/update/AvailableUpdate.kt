package com.norrelix.tools.naraapp.update

/** Metadata for a newer released build available to install (see [UpdateClient]). */
data class AvailableUpdate(
    val version: String,
    val notes: String,
    val downloadUrl: String,
)
