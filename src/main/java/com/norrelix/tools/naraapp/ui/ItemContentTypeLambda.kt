/*
 * Adapts a per-hit content-type function into the grid's index-based form by passing items[index]
 * to it.
 */
package com.norrelix.tools.naraapp.ui

import com.norrelix.tools.naraapp.catalog.CatalogRow
import com.norrelix.tools.naracore.search.SearchHit

class ItemContentTypeLambda(
    private val contentType: (SearchHit<CatalogRow>) -> Any?,
    private val items: List<SearchHit<CatalogRow>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
