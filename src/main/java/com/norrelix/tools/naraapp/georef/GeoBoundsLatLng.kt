package com.norrelix.tools.naraapp.georef

/** Географический bbox в градусах. */
data class GeoBoundsLatLng(val north: Double, val south: Double, val east: Double, val west: Double)
