/*
 * Searches a snapshot of the catalog, query and filters on a background dispatcher, then publishes
 * list results, map rows and the match count.
 */
package com.norrelix.tools.naraapp.state

import com.norrelix.tools.naracore.search.MapSearch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun AppState.runSearchRun(immediate: Boolean, refit: Boolean) {
    // This wait lets runSearch cancel the job before any work if another change arrives within 160
    // ms.
    if (!immediate) delay(160)
    val snapshot = catalog
    val currentQuery = query
    val currentFilters = filters
    val hits = withContext(Dispatchers.Default) {
        MapSearch.query(snapshot, currentQuery, currentFilters, Int.MAX_VALUE)
    }
    // The list stops at SEARCH_LIMIT rows while the map receives every hit.
    results = hits.take(SEARCH_LIMIT)
    mapRows = hits.map { it.record }
    mapRowsVersion++
    matchCount = MapSearch.lastMatchCount
    // A focused row that no longer matches is cleared.
    if (focused != null && hits.none { it.record.naId == focused }) focused = null
    closeStack()
    if (refit && view == BrowseView.MAP) mapFitRequest++
}
