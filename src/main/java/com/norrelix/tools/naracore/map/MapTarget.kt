package com.norrelix.tools.naracore.map

/**
 * A parsed jump target: where to fly and what to call it.
 */
data class MapTarget(
    val lat: Double,
    val lng: Double,
    val zoom: Int,
    val label: String,
)
