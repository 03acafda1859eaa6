package com.norrelix.tools.naracore.georef

import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin

/**
 * Spherical Web Mercator: converts between latitude/longitude in degrees and Mercator metres.
 */
object Mercator {
    const val R = 6378137.0 // WGS84 semi-major axis, metres.
    const val MAX_LAT = 85.0511287798 // Latitude clamp that keeps the projection finite.

    fun project(lat: Double, lng: Double): Pair<Double, Double> {
        // At ±MAX_LAT, y equals HALF_CIRCUMFERENCE, so the projected world is a square; toward the
        // poles y grows without bound.
        val clampedLat = lat.coerceIn(-MAX_LAT, MAX_LAT)
        val x = R * Math.toRadians(lng)
        val latRad = Math.toRadians(clampedLat)
        val y = R * ln((1 + sin(latRad)) / (1 - sin(latRad))) / 2
        return x to y
    }

    fun unproject(x: Double, y: Double): Pair<Double, Double> {
        val lng = Math.toDegrees(x / R)
        // Any finite y maps back to a latitude strictly between -90 and 90, so no clamp is needed
        // here.
        val lat = Math.toDegrees(2 * atan(exp(y / R)) - Math.PI / 2)
        return lat to lng
    }

    /** Half the Web Mercator world width, metres. */
    const val HALF_CIRCUMFERENCE = Math.PI * R
}
