package com.norrelix.tools.naraapp.download

import java.io.File

/** Result of a download attempt. */
sealed interface DownloadOutcome {
    /** Fresh download saved to [file] ([bytes] written). */
    data class Saved(val file: File, val bytes: Long) : DownloadOutcome

    /** The file was already in the folder and overwrite wasn't requested. */
    data class AlreadyThere(val file: File) : DownloadOutcome

    /** Server rejected or download failed; [message] is Russian, user-facing. */
    data class Failed(val message: String) : DownloadOutcome
}
