package com.norrelix.tools.naracore.map

import com.norrelix.tools.naracore.geo.Bbox
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Zoom-aware clustering for map points. Pure math, no UI, fully testable.
 *
 * How it works: project every point to tile coordinates at the
 * requested zoom, bucket them into a coarse grid whose cells are
 * [cellPx] screen pixels wide, and merge whatever falls in one cell
 * into a single cluster placed at the members' centroid.
 */
object MapClustering {

    /** Cell size in screen px. */
    const val DEFAULT_CELL_PX = 62

    /** Maximum extent, in degrees, for a cluster to count as coincident. */
    private const val COINCIDENT_DEGREES = 1e-5

    /**
     * A cluster: one drawn marker whose constituents all survive as data.
     * [lat]/[lng] is the centroid of the constituent coordinates.
     */
    data class Cluster<T>(
        val lat: Double,
        val lng: Double,
        val items: List<T>,
        val bounds: Bbox,
    ) {
        val size: Int get() = items.size

        /** The single constituent, or null when there are several. */
        val only: T? get() = items.singleOrNull()

        /**
         * True when the cluster holds more than one item and every
         * constituent sits on (essentially) one coordinate.
         */
        val coincident: Boolean
            get() = size > 1 &&
                abs(bounds.north - bounds.south) < COINCIDENT_DEGREES &&
                abs(bounds.east - bounds.west) < COINCIDENT_DEGREES
    }

    /**
     * Groups [items] into screen-pixel clusters at [zoom].
     *
     * @param window optional viewport clip; points outside it are skipped.
     * @param cellPx grid cell edge in screen px; larger ⇒ coarser clusters.
     * @param latOf/[lngOf] accessors so the core stays generic over
     *   item types.
     */
    fun <T> cluster(
        items: List<T>,
        zoom: Int,
        window: Bbox? = null,
        cellPx: Int = DEFAULT_CELL_PX,
        latOf: (T) -> Double,
        lngOf: (T) -> Double,
    ): List<Cluster<T>> {
        if (items.isEmpty()) return emptyList()

        // One tile is 256 px at every zoom, so a cell is this fraction of a tile. The default 62
        // px gives about 0.242 tile, roughly 4.1 cells per tile edge.
        val cell = cellPx.toDouble() / TileSource.TILE_SIZE // world-pixel cell in tile units
        // Long keys packed from two floor-divided cell indices.
        val buckets = HashMap<Long, MutableList<T>>()
        for (item in items) {
            val lat = latOf(item)
            val lng = lngOf(item)
            if (window != null && !window.contains(lat, lng)) continue
            val (tx, ty) = TileSource.toTileXY(lat, lng, zoom)
            val cx = floor(tx / cell).toLong()
            // floor rather than truncation keeps -0.1 in cell -1 instead of sharing cell 0. The
            // key masks cy to 32 bits because a negative cy would otherwise sign-extend over cx's
            // half.
            val cy = floor(ty / cell).toLong()
            // Pack both cell indices into one long key.
            val key = (cx shl 32) or (cy and 0xFFFFFFFFL)
            buckets.getOrPut(key) { mutableListOf() }.add(item)
        }
        return buckets.values.map { members ->
            var sLat = 0.0
            var sLng = 0.0
            // -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double and
            // would break the max for negative coordinates.
            var minLat = Double.MAX_VALUE
            var maxLat = -Double.MAX_VALUE
            var minLng = Double.MAX_VALUE
            var maxLng = -Double.MAX_VALUE
            for (m in members) {
                val la = latOf(m)
                val ln = lngOf(m)
                sLat += la
                sLng += ln
                minLat = min(minLat, la)
                maxLat = max(maxLat, la)
                minLng = min(minLng, ln)
                maxLng = max(maxLng, ln)
            }
            // Never zero, because a bucket exists only once an item has been added to it.
            val n = members.size
            Cluster(
                lat = sLat / n,
                lng = sLng / n,
                items = members,
                bounds = Bbox(
                    north = maxLat,
                    south = minLat,
                    west = minLng,
                    east = maxLng,
                ),
            )
        }
            // Largest clusters first, then by position so the order is deterministic.
            .sortedWith(compareByDescending<Cluster<T>> { it.size }.thenBy { it.lat }.thenBy { it.lng })
    }

    /**
     * Tight bounds over [items]' coordinates. Null for an empty list.
     */
    fun <T> boundsOf(items: List<T>, latOf: (T) -> Double, lngOf: (T) -> Double): Bbox? {
        // Returning early keeps the MAX_VALUE sentinels out of the result.
        if (items.isEmpty()) return null
        var minLat = Double.MAX_VALUE
        var maxLat = -Double.MAX_VALUE
        var minLng = Double.MAX_VALUE
        var maxLng = -Double.MAX_VALUE
        for (item in items) {
            val la = latOf(item)
            val ln = lngOf(item)
            minLat = min(minLat, la)
            maxLat = max(maxLat, la)
            minLng = min(minLng, ln)
            maxLng = max(maxLng, ln)
        }
        return Bbox(north = maxLat, south = minLat, east = maxLng, west = minLng)
    }

    /**
     * Largest integer zoom in [minZoom, maxZoom] at which [bounds] fits
     * inside a [widthPx]×[heightPx] viewport at [fill] of each axis.
     * Never returns below [minZoom]; falls back to it when nothing fits
     * or the inputs are invalid.
     */
    fun fitZoom(
        bounds: Bbox,
        widthPx: Int,
        heightPx: Int,
        minZoom: Int,
        maxZoom: Int,
        fill: Double = 0.82,
    ): Int {
        // An empty viewport or an inverted zoom range cannot be fitted, so the floor is returned.
        if (widthPx <= 0 || heightPx <= 0 || minZoom > maxZoom) return minZoom
        // Scanning downward means the first zoom that fits is the largest one.
        for (zoom in maxZoom downTo minZoom) {
            val (x0, y0) = TileSource.toTileXY(bounds.north, bounds.west, zoom)
            val (x1, y1) = TileSource.toTileXY(bounds.south, bounds.east, zoom)
            // Tile units × 256 gives pixels. abs makes the result independent of which corner
            // projects higher.
            val spanX = abs(x1 - x0) * TileSource.TILE_SIZE
            val spanY = abs(y1 - y0) * TileSource.TILE_SIZE
            // With the default fill, a 1000 px-wide view allows 820 px of span.
            if (spanX <= widthPx * fill && spanY <= heightPx * fill) return zoom
        }
        return minZoom
    }
}
