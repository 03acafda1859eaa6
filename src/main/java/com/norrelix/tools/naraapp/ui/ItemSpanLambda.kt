/*
 * Adapts a per-hit span function into the lazy grid's index-based span callback, passing the span
 * scope through unchanged.
 */
package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.norrelix.tools.naraapp.catalog.CatalogRow
import com.norrelix.tools.naracore.search.SearchHit

class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, SearchHit<CatalogRow>) -> GridItemSpan,
    private val items: List<SearchHit<CatalogRow>>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws rather than falling back to a default span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
