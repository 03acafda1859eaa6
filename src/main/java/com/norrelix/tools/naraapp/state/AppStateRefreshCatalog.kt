/*
 * Fetches a fresh catalog, replaces the rows and re-runs the search on success, keeps any rows
 * already shown on failure, and always clears the busy label.
 */
package com.norrelix.tools.naraapp.state

internal suspend fun AppState.refreshCatalogRun(silent: Boolean) {
    if (!silent) busy = "Обновляю каталог…"
    if (catalog.isEmpty()) catalogState = CatalogState.LOADING
    catalogClient.refresh()
        .onSuccess { file ->
            catalog = file.rows
            catalogUpdatedAt = file.generatedAt
            catalogState = CatalogState.READY
            status = "В каталоге ${file.rows.size} снимков"
            runSearch(immediate = true)
        }
        .onFailure { error ->
            catalogFailure = error.message.orEmpty().take(120)
            // Only an empty catalog is marked FAILED; rows already loaded, for example from the
            // cache, stay usable.
            if (catalog.isEmpty()) {
                catalogState = CatalogState.FAILED
                status = "Не удалось загрузить каталог: " + catalogFailure
            } else {
                catalogState = CatalogState.READY
            }
        }
    busy = null
}
