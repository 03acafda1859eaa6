package com.norrelix.tools.naracore.search

import com.norrelix.tools.naracore.geo.Bbox

/**
 * One region or settlement: canonical name, display label,
 * a bounding box, and extra search aliases.
 */
data class PlaceAlias(
    val canonical: String,
    val kind: PlaceKind,
    val countryUi: String,
    /** Additional terms used when matching this place. */
    val aliases: List<String>,
    val bbox: Bbox,
) {
    /**
     * Bounding boxes may overlap, so one point can match several places.
     */
    fun contains(lat: Double, lng: Double): Boolean = bbox.contains(lat, lng)
}
