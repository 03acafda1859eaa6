package com.norrelix.tools.naraapp.ui

/** Maps a list index to the key of the item at that index. */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key sees the item, never the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
