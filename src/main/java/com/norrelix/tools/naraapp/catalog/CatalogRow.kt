package com.norrelix.tools.naraapp.catalog

import com.norrelix.tools.naracore.geo.GeoBoxes
import com.norrelix.tools.naracore.search.SearchableRecord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One map sheet of the catalog, serialized with compact keys:
 * - `i` naId, `t` title, `y` year, `lat`/`lng` coordinates, `p` place, `c` country, `s` scale,
 *   `h` thumbnail key.
 */
@Serializable
data class CatalogRow(
    @SerialName("i") override val naId: String,
    @SerialName("t") override val title: String,
    @SerialName("y") override val year: String = "",
    @SerialName("lat") val latitude: Double,
    @SerialName("lng") val longitude: Double,
    @SerialName("p") val place: String = "",
    @SerialName("c") val country: String = "",
    @SerialName("s") val scale: String = "",
    /** Lookup key for this sheet's thumbnail; empty when there is none. */
    @SerialName("h") val thumbKey: String = "",
) : SearchableRecord {

    /**
     * SearchableRecord allows null coordinates, but these are never null here: latitude and
     * longitude have no default, so a serialized row missing lat or lng fails to decode instead of
     * producing a record without a position.
     */
    override val lat: Double? get() = latitude
    /**
     * Like lat, this is always the stored longitude and never null.
     */
    override val lng: Double? get() = longitude

    /** Place label for search, or null when the place is blank. */
    override val placeLabel: String? get() = if (place.isBlank()) null else place

    /** Display name shown for this sheet: place when present, title otherwise. */
    val displayName: String get() = if (place.isBlank()) title else place

    /** Country label for display, resolved from the stored country and the coordinates. */
    val countryLabel: String get() = GeoBoxes.resolveCountry(country, latitude, longitude)
}
