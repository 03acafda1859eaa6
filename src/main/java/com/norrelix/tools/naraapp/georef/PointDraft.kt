/*
 * Holds a control point being entered, any of whose four coordinates may still be missing.
 */
package com.norrelix.tools.naraapp.georef

import com.norrelix.tools.naracore.georef.ControlPoint

data class PointDraft(
    val id: Int,
    val pixelX: Double? = null,
    val pixelY: Double? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val fromArchive: Boolean = false,
) {
    val complete: Boolean get() = pixelX != null && pixelY != null && lat != null && lng != null
    /**
     * Returns null until all four coordinates are set, so the non-null assertions below cannot
     * throw.
     */
    fun toControlPoint(): ControlPoint? =
        if (complete) ControlPoint(pixelX!!, pixelY!!, lat!!, lng!!) else null
}
