package com.norrelix.tools.naraapp.state

import java.io.File

/**
 * Defaults describe a queued download: no progress, neither done nor failed, and no file yet.
 */
data class DownloadRow(
    val naId: String,
    val name: String,
    val progress: Float = 0f,
    val status: String = "в очереди",
    val done: Boolean = false,
    val failed: Boolean = false,
    val file: File? = null,
    /** false while the total size is unknown — status then shows megabytes read. */
    val determinate: Boolean = true,
)
