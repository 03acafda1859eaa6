/*
 * Describes a rectangle of tile indices, with both the min and max bounds included.
 */
package com.norrelix.tools.naraapp.georef

/** Inclusive tile index range. */
data class TileRange(val minX: Int, val maxX: Int, val minY: Int, val maxY: Int) {
    /**
     * Bounds are inclusive, so each side adds one, and the product is taken as a Long; x 3..5 and
     * y 10..11 give 3 * 2 = 6.
     */
    val count: Long get() = (maxX - minX + 1).toLong() * (maxY - minY + 1)
}
