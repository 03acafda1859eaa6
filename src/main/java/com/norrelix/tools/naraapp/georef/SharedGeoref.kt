/*
 * Holds an affine transform with image width and height, an optional RMSE in meters and a point
 * count.
 */
package com.norrelix.tools.naraapp.georef

import com.norrelix.tools.naracore.georef.Affine

data class SharedGeoref(
    val transform: Affine,
    val imageWidth: Int,
    val imageHeight: Int,
    val rmseMeters: Double?,
    val points: Int,
)
