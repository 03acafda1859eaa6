/*
 * Maps coordinates to one of three country labels using coarse lat/lng rectangles.
 * detectCountrySlug picks a slug and countryLabel turns it into display text. resolveCountry keeps
 * a stored label only if it is one of the three known ones; otherwise it recomputes the label from
 * coordinates when both are given.
 */
package com.norrelix.tools.naracore.geo

/**
 * Классификация «Беларусь / Россия / Другое» по координатам.
 * Грубые прямоугольники стран.
 */
object GeoBoxes {
    const val BELARUS = "Беларусь"
    const val RUSSIA = "Россия"
    const val OTHER = "Другое"

    private val KNOWN_LABELS = setOf(BELARUS, RUSSIA, OTHER)

    fun detectCountrySlug(lat: Double, lng: Double): String {
        // The Belarus box lies wholly inside the Russia box, so it must be tested first. Swapping
        // the two checks would label every Belarus point as Russia.
        if (lat in 51.0..56.35 && lng in 23.0..32.85) return "belarus"
        if (lat in 41.2..82.1 && lng in 19.6..191.0) return "russia"
        return "other"
    }

    fun countryLabel(slug: String): String = when (slug) {
        "belarus" -> BELARUS
        "russia" -> RUSSIA
        else -> OTHER
    }

    fun countryLabelFor(lat: Double, lng: Double): String =
        countryLabel(detectCountrySlug(lat, lng))

    /**
     * Текст страны. Неизвестная или пустая подпись → пересчёт по координатам, если они есть.
     */
    fun resolveCountry(stored: String?, lat: Double?, lng: Double?): String {
        val raw = stored?.trim().orEmpty()
        if (raw in KNOWN_LABELS) return raw
        if (lat != null && lng != null) return countryLabelFor(lat, lng)
        return raw.ifEmpty { OTHER }
    }

    fun isBadCountryLabel(stored: String?): Boolean {
        val s = stored?.trim().orEmpty()
        return s !in KNOWN_LABELS
    }
}
