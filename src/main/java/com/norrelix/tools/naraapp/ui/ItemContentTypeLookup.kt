package com.norrelix.tools.naraapp.ui

/** Maps a list index to the content type of the item at that index. */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyLookup, but the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
