package com.norrelix.tools.naracore.map

import com.norrelix.tools.naracore.search.PlaceAliases
import kotlin.math.max

/**
 * "Type a place" resolution for the map.
 *
 * Two shapes of target, one destination:
 *  - **Raw coordinates** — `39.95, -6.27`, `39.95 -6.27`, `39.95; -6.27`:
 *    decimal-degree latitude/longitude. Validated inside legal
 *    Web-Mercator bounds; anything else is rejected.
 *  - **A place name** — matched against [PlaceAliases]; the first
 *    match wins. No match → null.
 *
 * The zoom is chosen from the target's extent so a large area lands
 * wide and a small one lands close.
 */
object PlaceJump {

    private const val COORDINATE_ZOOM = 14

    fun resolve(raw: String, currentZoom: Int): MapTarget? {
        val query = raw.trim()
        if (query.isEmpty()) return null

        // Coordinates are tried first, so a pair of numbers never reaches the alias lookup.
        parseCoordinates(query)?.let { (lat, lng) ->
            return MapTarget(
                lat = lat,
                lng = lng,
                zoom = max(currentZoom, COORDINATE_ZOOM),
                label = "%.5f, %.5f".format(lat, lng),
            )
        }

        val hit = PlaceAliases.lookup(query).firstOrNull() ?: return null
        // Longitude extent counts half. For a bbox 1.0° tall and 3.0° wide, span is 1.5, which
        // gives zoom 9.
        val span = max(hit.bbox.north - hit.bbox.south, (hit.bbox.east - hit.bbox.west) / 2)
        return MapTarget(
            lat = (hit.bbox.north + hit.bbox.south) / 2,
            lng = (hit.bbox.east + hit.bbox.west) / 2,
            zoom = when {
                span > 2.0 -> 8   // country-scale
                span > 0.8 -> 9   // region
                span > 0.3 -> 11  // area
                else -> 13        // town / landmark
            },
            label = hit.canonical,
        )
    }

    /** Parses "lat, lng" (comma, semicolon or whitespace separated). */
    private fun parseCoordinates(text: String): Pair<Double, Double>? {
        val parts = text.split(',', ';', ' ')
            .map { it.trim().replace(',', '.') }
            .filter { it.isNotEmpty() }
        // Anything other than exactly two tokens, such as a multi-word name, falls through to name
        // matching.
        if (parts.size != 2) return null
        val lat = parts[0].toDoubleOrNull() ?: return null
        val lng = parts[1].toDoubleOrNull() ?: return null
        // Both ranges are inclusive.
        if (lat !in -85.0..85.0 || lng !in -180.0..180.0) return null
        return lat to lng
    }
}
