/*
 * Draws one lazy-grid cell by looking up the search hit at the given index and rendering a Card
 * for it. The Card's focus, open and download actions are wired to the shared AppState. The
 * focused flag comes from comparing the hit's naId with state.focused.
 */
package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.norrelix.tools.naraapp.catalog.CatalogRow
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naracore.search.SearchHit

class ItemContent(
    private val items: List<SearchHit<CatalogRow>>,
    private val state: AppState,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws instead of drawing an
        // empty cell.
        val hit = items[index]
        // The naId is read once and used both for the focused check and inside the focus callback.
        val naId = hit.record.naId
        // Each callback is remembered per state and hit.
        Card(
            hit = hit,
            thumbUrl = state.thumbUrl(hit.record),
            focused = state.focused == naId,
            download = state.downloadRow(naId),
            onFocus = remember(state, hit) {
                {
                    // Focusing a card runs three steps in order: it opens the record, marks it
                    // focused, then switches the pane to DETAIL.
                    state.openRecord(naId)
                    state.focused = naId
                    state.pane = Pane.DETAIL
                }
            },
            onOpen = remember(state, hit) { { state.openExternal(hit.record.someFileUrl()) } },
            onDownload = remember(state, hit) { { state.startDownload(hit) } },
        )
    }
}
