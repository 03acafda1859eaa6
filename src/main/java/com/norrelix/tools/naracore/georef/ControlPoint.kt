package com.norrelix.tools.naracore.georef

/** One correspondence: pixel (x,y) in the image ↔ lat/lng. */
data class ControlPoint(val pixelX: Double, val pixelY: Double, val lat: Double, val lng: Double)
