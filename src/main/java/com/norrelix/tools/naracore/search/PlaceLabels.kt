/*
 * Maps a coordinate to the tightest containing city and oblast from PlaceAliases.ALL, then returns
 * their display names and deduplicated search terms. mergeCities puts resolved names ahead of
 * names a caller already holds.
 */
package com.norrelix.tools.naracore.search

import com.norrelix.tools.naracore.geo.Bbox

/**
 * Resolves coordinates to a region + settlement and builds searchable place terms.
 */
object PlaceLabels {

    data class Resolved(
        val region: String,
        val settlement: String,
        /** Display names, settlement first, then region. */
        val cities: List<String>,
        val terms: List<String>,
    ) {
        val primary: String
            get() = if (settlement.isEmpty()) region else settlement
    }

    fun forPoint(lat: Double, lng: Double): Resolved? {
        val hits = PlaceAliases.ALL.filter { it.contains(lat, lng) }
        if (hits.isEmpty()) return null

        // The smallest box wins among overlapping matches: a 1×1 degree city box beats a 2×3 one
        // (area 1 against 6).
        val city = hits.filter { it.kind == PlaceKind.CITY }.minByOrNull { area(it.bbox) }
        val oblast = hits.filter { it.kind == PlaceKind.OBLAST }.minByOrNull { area(it.bbox) }

        val region = oblast?.canonical ?: ""
        val settlement = city?.canonical ?: ""
        if (region.isEmpty() && settlement.isEmpty()) return null

        val cities = LinkedHashSet<String>().apply {
            if (settlement.isNotEmpty()) add(settlement)
            if (region.isNotEmpty()) add(region)
        }

        // City terms come before oblast terms, and LinkedHashSet keeps first-seen order while
        // dropping repeats. Blank terms are filtered out on return.
        val terms = LinkedHashSet<String>().apply {
            listOfNotNull(city, oblast).forEach { place ->
                add(Translit.normalize(place.canonical))
                addAll(place.aliases)
            }
        }
        return Resolved(region, settlement, cities.toList(), terms.filter { it.isNotBlank() })
    }

    /**
     * True when no given label is non-blank and Cyrillic, which includes every label being null or
     * blank, or none being passed.
     */
    fun needsRussianLabel(vararg labels: String?): Boolean =
        labels.none { !it.isNullOrBlank() && Translit.isCyrillic(it) }

    fun mergeCities(existing: List<String>, resolved: List<String>): List<String> =
        LinkedHashSet<String>().apply {
            // Resolved names are added first so they lead the list, and a trimmed name from
            // existing that repeats one is dropped.
            resolved.forEach { if (it.isNotBlank()) add(it.trim()) }
            existing.forEach { if (it.isNotBlank()) add(it.trim()) }
        }.toList()

    private fun area(bbox: Bbox): Double =
        (bbox.north - bbox.south) * (bbox.east - bbox.west)
}
