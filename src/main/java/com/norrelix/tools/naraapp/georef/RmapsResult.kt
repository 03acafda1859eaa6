/*
 * Pairs a file with its tile count, byte size and latitude/longitude bounds.
 */
package com.norrelix.tools.naraapp.georef

import java.io.File

data class RmapsResult(
    val file: File,
    val tiles: Int,
    val bytes: Long,
    val bounds: GeoBoundsLatLng,
)
