/*
 * Holds the active search filters and renders each set filter as a Russian label. isEmpty is
 * derived from those labels, so a new field that adds no label is ignored by isEmpty.
 */
package com.norrelix.tools.naracore.search

/** Активные фильтры поиска. Пустые поля не участвуют в фильтрации. */
data class MapSearchFilters(
    val countryUi: String? = null,
    val yearFrom: Int? = null,
    val yearTo: Int? = null,
    val onlyWithCoords: Boolean = false,
) {
    fun activeLabels(): List<String> {
        val out = mutableListOf<String>()
        countryUi?.let { out.add("страна: $it") }
        if (yearFrom != null || yearTo != null) {
            // An open bound shows as an ellipsis, so yearFrom 1900 alone gives "годы: 1900–…".
            val a = yearFrom?.toString() ?: "…"
            val b = yearTo?.toString() ?: "…"
            out.add("годы: $a–$b")
        }
        if (onlyWithCoords) out.add("только с координатами")
        return out
    }

    val isEmpty: Boolean get() = activeLabels().isEmpty()
}
