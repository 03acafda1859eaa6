/*
 * Applies one throttled progress tick to the download row with the same naId, if that row still
 * exists.
 */
package com.norrelix.tools.naraapp.state

import com.norrelix.tools.naraapp.catalog.CatalogRow

internal fun AppState.updateDownloadProgress(row: CatalogRow, known: Boolean, tick: Int, read: Long, fraction: Float) =
    updateRow(row.naId) {
        // With no known size, the status shows whole megabytes read, e.g. 3,500,000 bytes gives 3
        // МБ.
        it.copy(
            progress = fraction,
            status = if (known) "$tick%" else "${read / (1024 * 1024)} МБ",
            determinate = known,
        )
    }
