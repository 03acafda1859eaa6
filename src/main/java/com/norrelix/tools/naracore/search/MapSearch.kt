/*
 * Scores records against a free-text query and returns them best first. The query is normalized
 * and expanded into probes: itself, its Latin form, and the aliases of up to three looked-up
 * places. It is also split into tokens. Each filtered record takes its best probe score, or a
 * token score if no probe matched, or a box score if its coordinates fall inside any found place.
 * An empty query keeps every filtered record with score 1.
 */
package com.norrelix.tools.naracore.search

import com.norrelix.tools.naracore.geo.GeoBoxes

/**
 * Поиск по записям карты: совпадения запроса, его транслитерации и алиасов
 * найденных мест с названием записи, плюс бонус за попадание координат
 * записи в бокс найденного места.
 *
 * Больше — значит релевантнее. Запрос нормализуется через [Translit]
 * и делится на токены по пробелам.
 */
object MapSearch {

    /**
     * Volatile so a thread reading it after a query sees the latest value; it counts hits before
     * the limit cut.
     */
    @Volatile
    var lastMatchCount: Int = 0
        private set

    fun <T : SearchableRecord> query(
        records: List<T>,
        rawQuery: String,
        filters: MapSearchFilters = MapSearchFilters(),
        limit: Int = 600,
        extraFilter: (T) -> Boolean = { true },
    ): List<SearchHit<T>> {
        val q = Translit.normalize(rawQuery)
        // One-character queries skip the place lookup. The places feed both the probes and the box
        // check.
        val places = if (q.length >= 2) PlaceAliases.lookup(q) else emptyList()
        val probes = buildProbes(q, places)
        // A Cyrillic haystack also holds its Latin spelling after a space (see haystackOf), so an
        // exact Cyrillic title matches "probe latin"; built once per query, not per record.
        val exactWithLatin = probes.associateWith { p -> Translit.toLatin(p).takeIf { it != p }?.let { "$p $it" } }
        // Tokens shorter than three characters are dropped; for example, "a bc defg" yields only
        // "defg".
        val tokens = q.split(' ').filter { it.length >= 3 }

        val out = ArrayList<SearchHit<T>>()
        for (r in records) {
            // Filters apply even when the query is empty.
            if (!passesFilters(r, filters) || !extraFilter(r)) continue

            if (q.isEmpty()) {
                // With score 1 for all records, order comes only from coordinates and naId.
                out.add(SearchHit(r, 1, MatchKind.ALL))
                continue
            }

            val hay = haystackOf(r)
            var score = 0
            var kind = MatchKind.TEXT
            var label: String? = null

            // Текстовые совпадения: берём лучший уровень.
            for (probe in probes) {
                if (probe.isEmpty()) continue
                val s = when {
                    // Exact match scores 100, prefix 70 and substring 50.
                    hay == probe || hay == exactWithLatin[probe] -> SCORE_EXACT_PLACE
                    hay.startsWith(probe) -> SCORE_PREFIX
                    hay.contains(probe) -> SCORE_SUBSTRING
                    else -> 0
                }
                // The strict comparison keeps the highest level reached by any probe.
                if (s > score) {
                    score = s
                    kind = MatchKind.TEXT
                }
            }
            // Все значимые токены присутствуют — слабее подстроки, но релевантно.
            if (score == 0 && tokens.isNotEmpty() && tokens.all { hay.contains(it) }) {
                score = SCORE_TOKENS
                kind = MatchKind.TEXT
            }
            // Объект находится внутри бокса найденного места.
            val lat = r.lat
            val lng = r.lng
            // The box bonus of 40 replaces only a token score of 30 or no score; substring and
            // better matches keep their text kind. The first place whose box holds the point
            // supplies the label.
            if (score < SCORE_BBOX && lat != null && lng != null) {
                val hit = places.firstOrNull { it.contains(lat, lng) }
                if (hit != null) {
                    score = SCORE_BBOX
                    kind = MatchKind.PLACE_BBOX
                    label = hit.canonical
                }
            }
            if (score > 0) {
                out.add(SearchHit(r, score, kind, label))
            }
        }

        // Set before take(limit), so it can exceed the returned size.
        lastMatchCount = out.size
        // Ties in score put records with coordinates first (true sorts before false when
        // descending), then ascending naId.
        out.sortWith(
            compareByDescending<SearchHit<T>> { it.score }
                .thenByDescending { it.record.hasCoords }
                .thenBy { it.record.naId },
        )
        return out.take(limit)
    }

    /** Первое место, найденное по запросу. */
    fun resolvedPlace(rawQuery: String): PlaceAlias? = PlaceAliases.lookup(rawQuery).firstOrNull()

    // --- internals -----------------------------------------------------------

    private fun haystackOf(r: SearchableRecord): String {
        val base = Translit.normalize(buildString {
            append(r.title)
            r.placeLabel?.let { append(' ').append(it) }
        })
        val latin = Translit.toLatin(base)
        // The Latin spelling is appended only when it differs, letting probes in either script
        // match the same record.
        return if (latin == base) base else "$base $latin"
    }

    private fun buildProbes(normalizedQuery: String, places: List<PlaceAlias>): List<String> {
        if (normalizedQuery.isEmpty()) return emptyList()
        // A linked set drops duplicate probes but keeps the query first and its Latin form second.
        val out = linkedSetOf(normalizedQuery)
        out.add(Translit.toLatin(normalizedQuery))
        for (p in places.take(3)) out.addAll(p.aliases)
        return out.filter { it.length >= 2 }
    }

    private fun passesFilters(r: SearchableRecord, f: MapSearchFilters): Boolean {
        if (f.onlyWithCoords && !r.hasCoords) return false
        f.countryUi?.let { ui ->
            val lat = r.lat ?: return false
            val lng = r.lng ?: return false
            if (GeoBoxes.countryLabelFor(lat, lng) != ui) return false
        }
        if (f.yearFrom != null || f.yearTo != null) {
            // Bounds are inclusive. Whenever either bound is set, a blank or non-integer year
            // rejects the record; for example, yearFrom 1900 rejects " 1899 ".
            val y = r.year.trim().takeIf { it.isNotEmpty() }?.toIntOrNull() ?: return false
            f.yearFrom?.let { if (y < it) return false }
            f.yearTo?.let { if (y > it) return false }
        }
        return true
    }

    private const val SCORE_EXACT_PLACE = 100
    private const val SCORE_PREFIX = 70
    private const val SCORE_SUBSTRING = 50
    private const val SCORE_BBOX = 40
    private const val SCORE_TOKENS = 30
}
