/*
 * Turns a per-hit key function into an index-based one, where index i yields key(items[i]).
 */
package com.norrelix.tools.naraapp.ui

import com.norrelix.tools.naraapp.catalog.CatalogRow
import com.norrelix.tools.naracore.search.SearchHit

class ItemKeyLambda(
    private val key: (SearchHit<CatalogRow>) -> Any,
    private val items: List<SearchHit<CatalogRow>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
