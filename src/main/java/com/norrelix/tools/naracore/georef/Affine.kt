package com.norrelix.tools.naracore.georef

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Affine transform mapping pixel coordinates to spherical-mercator meters (see [Mercator]):
 *
 *   worldX = a*pixelX + b*pixelY + c
 *   worldY = d*pixelX + e*pixelY + f
 */
data class Affine(val a: Double, val b: Double, val c: Double,
                  val d: Double, val e: Double, val f: Double) {

    fun apply(px: Double, py: Double): Pair<Double, Double> =
        Pair(a * px + b * py + c, d * px + e * py + f)

    fun toLatLng(px: Double, py: Double): Pair<Double, Double> {
        val (mx, my) = apply(px, py)
        return Mercator.unproject(mx, my)
    }

    fun invert(): Affine? {
        val det = a * e - b * d
        // Returns null for a near-singular, NaN or infinite determinant instead of producing huge
        // coefficients.
        if (det.isInfinite() || det.isNaN() || kotlin.math.abs(det) < 1e-12) return null
        val ia = e / det; val ib = -b / det
        val id = -d / det; val ie = a / det
        // The translation is minus the inverse linear part applied to (c, f), so
        // invert().apply(apply(p)) returns p.
        return Affine(ia, ib, -(ia * c + ib * f), id, ie, -(id * c + ie * f))
    }

    /** Mean length of the two pixel axes, in mercator meters per pixel. */
    fun metersPerPixel(): Double = (hypot(a, d) + hypot(b, e)) / 2

    /**
     * Angle of the pixel x-axis in world space, counter-clockwise from world x, in degrees within
     * (-180, 180].
     */
    fun rotationDegrees(): Double = Math.toDegrees(atan2(d, a))

    fun rotatedAround(pivotX: Double, pivotY: Double, degrees: Double): Affine {
        val t = Math.toRadians(degrees)
        val cos = kotlin.math.cos(t); val sin = kotlin.math.sin(t)
        // Rotates the world-space output about a pivot given in mercator meters, not pixels. The
        // original mapping is applied first.
        return Affine(
            a * cos - d * sin, b * cos - e * sin,
            cos * (c - pivotX) - sin * (f - pivotY) + pivotX,
            a * sin + d * cos, b * sin + e * cos,
            sin * (c - pivotX) + cos * (f - pivotY) + pivotY,
        )
    }
}
