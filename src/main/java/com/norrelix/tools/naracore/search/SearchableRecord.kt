/*
 * Shape of a searchable record; hasCoords holds only when both lat and lng are present.
 */
package com.norrelix.tools.naracore.search

interface SearchableRecord {
    val naId: String
    val title: String
    val year: String
    val lat: Double?
    val lng: Double?
    val placeLabel: String?
    val hasCoords: Boolean get() = lat != null && lng != null
}
