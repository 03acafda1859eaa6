package com.norrelix.tools.naraapp.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.norrelix.tools.naracore.geo.Bbox
import com.norrelix.tools.naracore.georef.Affine
import com.norrelix.tools.naracore.georef.Mercator
import com.norrelix.tools.naracore.map.TileSource
import kotlin.math.ceil

/**
 * Screen geometry of a slippy map: the centre in tile coordinates at [zoom], drawn on a canvas of
 * [width]×[height] px, one tile per [TileSource.TILE_SIZE] px.
 */
internal class MapView(lat: Double, lng: Double, val zoom: Int, val width: Float, val height: Float) {
    val centerX: Double
    val centerY: Double

    init {
        val (x, y) = TileSource.toTileXY(lat, lng, zoom)
        centerX = x
        centerY = y
    }

    private val tile = TileSource.TILE_SIZE.toDouble()

    fun screenOfTile(tx: Double, ty: Double): Offset =
        Offset(((tx - centerX) * tile + width / 2).toFloat(), ((ty - centerY) * tile + height / 2).toFloat())

    fun screenOf(lat: Double, lng: Double): Offset {
        val (tx, ty) = TileSource.toTileXY(lat, lng, zoom)
        return screenOfTile(tx, ty)
    }

    /** The offset of a screen point from the centre, in tiles (positive = east / south). */
    fun offsetTiles(at: Offset): Pair<Double, Double> = (at.x - width / 2) / tile to (at.y - height / 2) / tile

    fun latLngAt(at: Offset): Pair<Double, Double> {
        val (dx, dy) = offsetTiles(at)
        return TileSource.fromTileXY(centerX + dx, centerY + dy, zoom)
    }

    val startX: Int get() = TileSource.tileIndex(centerX - width / 2 / tile)
    val startY: Int get() = TileSource.tileIndex(centerY - height / 2 / tile)
    val tilesAcross: Int get() = ceil(width / tile).toInt() + 1
    val tilesDown: Int get() = ceil(height / tile).toInt() + 1

    /** The visible area in degrees. */
    fun bbox(): Bbox {
        val (north, west) = latLngAt(Offset(0f, 0f))
        val (south, east) = latLngAt(Offset(width, height))
        return Bbox(north = north, south = south, east = east, west = west)
    }

    /** Scan pixels → screen, through [t] (pixels → Mercator metres). */
    fun scanMatrix(t: Affine): Matrix {
        val k = tile * (1 shl zoom) / (2 * Mercator.HALF_CIRCUMFERENCE)
        val bx = Mercator.HALF_CIRCUMFERENCE * k - centerX * tile + width / 2
        val by = Mercator.HALF_CIRCUMFERENCE * k - centerY * tile + height / 2
        return Matrix().apply {
            values[Matrix.ScaleX] = (k * t.a).toFloat()
            values[Matrix.SkewX] = (k * t.b).toFloat()
            values[Matrix.TranslateX] = (k * t.c + bx).toFloat()
            values[Matrix.SkewY] = (-k * t.d).toFloat()
            values[Matrix.ScaleY] = (-k * t.e).toFloat()
            values[Matrix.TranslateY] = (-k * t.f + by).toFloat()
        }
    }

    /** Draws the tiles found in [tiles] under [keyOf]; missing ones leave the background. */
    fun draw(scope: DrawScope, tiles: Map<String, ImageBitmap>, keyOf: (x: Int, y: Int) -> String) {
        for (tx in startX..(startX + tilesAcross)) {
            for (ty in startY..(startY + tilesDown)) {
                val bitmap = tiles[keyOf(tx, ty)] ?: continue
                val at = screenOfTile(tx.toDouble(), ty.toDouble())
                scope.drawImage(
                    bitmap,
                    dstOffset = IntOffset(at.x.toInt(), at.y.toInt()),
                    dstSize = IntSize(TileSource.TILE_SIZE, TileSource.TILE_SIZE),
                )
            }
        }
    }
}
