package com.norrelix.tools.naracore.geo

/** Охват карты в градусах: север, юг, восток, запад. */
data class Bbox(
    val north: Double,
    val south: Double,
    val east: Double,
    val west: Double,
) {
    /**
     * Edges are inclusive. There is no wrap across ±180°, so a box with west > east never matches.
     */
    fun contains(lat: Double, lng: Double): Boolean =
        lat <= north && lat >= south && lng >= west && lng <= east
}
