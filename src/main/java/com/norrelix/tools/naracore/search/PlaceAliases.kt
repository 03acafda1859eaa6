/*
 * Resolves free-text place queries against a fixed table of Belarusian and Russian oblasts and
 * cities, each with a viewport box. The table is built once, when the object initialises: the
 * oblast and city factories normalise every alias through Translit and add Latin variants, so
 * matching later compares only prepared strings. lookup normalises the query and adds its Latin
 * transliteration as a second probe. It scores every entry by its best alias against either probe,
 * then returns the non-zero matches ordered by score, then oblast before city, then canonical
 * name.
 */
package com.norrelix.tools.naracore.search

import com.norrelix.tools.naracore.geo.Bbox

/**
 * Curated dictionary of places (oblasts + major cities) with aliases and a map viewport.
 *
 *  - a place matches the user's text through its aliases (normalized text AND a
 *    rough Latin transliteration of Cyrillic aliases, so Latin forms such as
 *    "brest oblast" also match),
 *  - each place carries an approximate bounding box in WGS84.
 */
object PlaceAliases {

    /**
     * Returns places whose aliases match [rawQuery], strongest match first.
     * Empty when the query is too short to identify a place.
     */
    fun lookup(rawQuery: String): List<PlaceAlias> {
        // The query goes through the same Translit.normalize used when the aliases were built, so
        // equality and prefix tests compare strings in the same form.
        val query = Translit.normalize(rawQuery)
        // With a single character, the startsWith test would prefix-match a large share of
        // aliases, so the lookup returns nothing instead.
        if (query.length < 2) return emptyList()
        // Match against the normalized query and its Latin transliteration.
        val probes = linkedSetOf(query, Translit.toLatin(query))
        // Every entry is scored on each call. A place's score is the best aliasStrength over all
        // its aliases and each probe, so one exact alias outweighs any number of partial ones.
        return ALL.asSequence()
            .mapNotNull { place ->
                val strength = place.aliases.maxOfOrNull { alias ->
                    probes.maxOfOrNull { probe -> aliasStrength(alias, probe) } ?: 0
                } ?: 0
                // Places scoring zero are dropped, and the score stays paired with its place only
                // until sorting is done.
                if (strength == 0) null else place to strength
            }
            .sortedWith(
                compareByDescending<Pair<PlaceAlias, Int>> { it.second }
                    // prefer oblasts over the city that shares the base name
                    .thenBy { if (it.first.kind == PlaceKind.OBLAST) 0 else 1 }
                    .thenBy { it.first.canonical }
            )
            .map { it.first }
            .toList()
    }

    /**
     * Scores one alias against one probe on a three-step scale, where zero means no match.
     */
    private fun aliasStrength(alias: String, probe: String): Int = when {
        // Both the Brest oblast and the Brest city list "brest", so if normalize leaves it
        // unchanged, the query "brest" gives each a 3, and the oblast-first tie-break puts the
        // oblast ahead.
        alias == probe -> 3
        // A prefix in either direction scores 2: probe "brest" against alias "brest oblast", and
        // also a longer probe such as "minsk centre" against the short alias "minsk".
        alias.startsWith(probe) || probe.startsWith(alias) -> 2
        // A plain substring counts only for probes of four or more characters. Probe "oblast"
        // (six) scores 1 against "brest oblast", while "obl" (three) gets nothing from this test.
        probe.length >= 4 && alias.contains(probe) -> 1
        else -> 0
    }

    /**
     * Takes the box edges as north, south, west, east, the order the table rows use, and passes
     * them to Bbox as north, south, east, west, the same order city uses.
     */
    private fun oblast(
        canonical: String,
        countryUi: String,
        north: Double,
        south: Double,
        west: Double,
        east: Double,
        vararg aliases: String,
    ) = PlaceAlias(canonical, PlaceKind.OBLAST, countryUi, normalizedAliases(canonical, aliases), Bbox(north, south, east, west))

    /** City bbox is a fixed half-span around a single point. */
    private fun city(
        canonical: String,
        countryUi: String,
        lat: Double,
        lng: Double,
        vararg aliases: String,
    ) = PlaceAlias(canonical, PlaceKind.CITY, countryUi, normalizedAliases(canonical, aliases), Bbox(lat + CITY_HALF_SPAN, lat - CITY_HALF_SPAN, lng + CITY_HALF_SPAN, lng - CITY_HALF_SPAN))

    /**
     * Builds the stored alias list: the normalised canonical name first, then its Latin variants,
     * then each extra alias, with Latin variants added for Cyrillic extras.
     */
    private fun normalizedAliases(canonical: String, extra: Array<out String>): List<String> {
        // The LinkedHashSet keeps first-insertion order and drops duplicates, so an extra alias
        // equal to the canonical name or to a generated variant appears once.
        val out = linkedSetOf(Translit.normalize(canonical))
        // Auto-generate Latin forms for the canonical name.
        out.addAll(Translit.latinVariants(canonical))
        extra.forEach { alias ->
            val normalized = Translit.normalize(alias)
            // Extras that normalise to an empty string are skipped before they reach the set.
            if (normalized.isNotEmpty()) {
                out.add(normalized)
                // For Cyrillic aliases also emit Latin forms so Latin typing matches.
                if (Translit.isCyrillic(normalized)) out.addAll(Translit.latinVariants(normalized))
            }
        }
        // Only the extras are checked for emptiness on the way in, so this filter also removes
        // blank strings that come from the canonical name or from generated variants.
        return out.filter { it.isNotBlank() }
    }

    // City viewport half-span in degrees.
    private const val CITY_HALF_SPAN = 0.25

    // ---- Aliases: lowercase Cyrillic + common Latin/transliterated forms ----
    private const val BY = "Беларусь"
    /**
     * BY and RU are passed as countryUi to every entry of their country, so all places of one
     * country carry the same label string.
     */
    private const val RU = "Россия"

    /**
     * All entries are built when the object initialises, so alias normalisation runs once. Because
     * lookup's sort ends on the canonical name, the order of this list changes results only where
     * two entries share both kind and canonical name. A city box spans twice CITY_HALF_SPAN, so
     * Минск at 53.90, 27.57 gets latitudes 53.65 to 54.15 and longitudes 27.32 to 27.82.
     */
    val ALL: List<PlaceAlias> = listOf(
        // ===== Belarus oblasts =====
        oblast("Брестская область", BY, 53.30, 51.40, 23.15, 27.60,
            "брест", "брестская", "брестская обл", "брэсцкая вобласць", "brest", "brest oblast", "brest region", "brest voblasts", "brestskaya"),
        oblast("Витебская область", BY, 56.20, 54.25, 26.40, 31.30,
            "витебск", "витебская", "витебская обл", "віцебская вобласць", "vitebsk", "vitsebsk", "vitebsk oblast", "vitebsk region", "witebsk"),
        oblast("Гомельская область", BY, 53.35, 51.20, 26.95, 31.85,
            "гомель", "гомельская", "гомельская обл", "гомельская вобласць", "gomel", "homyel", "homel", "gomel oblast", "gomel region"),
        oblast("Гродненская область", BY, 54.60, 52.85, 23.15, 26.85,
            "гродно", "гродненская", "гродненская обл", "гродзенская вобласць", "grodno", "hrodna", "grodno oblast", "grodno region"),
        oblast("Минская область", BY, 55.05, 52.70, 25.85, 29.35,
            "минск", "минская", "минская обл", "мінская вобласць", "minsk", "minsk oblast", "minsk region"),
        oblast("Могилёвская область", BY, 54.75, 52.65, 28.45, 32.05,
            "могилев", "могилевская", "могилевская обл", "магілёўская вобласць",
            "mogilev", "mahilyow", "mogilyov", "mogilev oblast", "mogilev region"),

        // ===== Russian oblasts =====
        oblast("Ленинградская область", RU, 61.30, 58.40, 27.70, 35.70,
            "ленинградская", "ленинградская обл", "ленинград", "leningrad", "leningrad oblast", "leningrad region", "sankt peterburg"),
        oblast("Псковская область", RU, 59.25, 55.60, 27.30, 31.50,
            "псков", "псковская", "псковская обл", "pskov", "pskov oblast", "pskov region"),
        oblast("Новгородская область", RU, 59.65, 56.90, 29.60, 36.00,
            "новгород", "новгородская", "новгородская обл", "novgorod", "novgorod oblast", "novgorod region"),
        oblast("Смоленская область", RU, 56.15, 53.60, 30.80, 35.30,
            "смоленск", "смоленская", "смоленская обл", "smolensk", "smolensk oblast", "smolensk region"),
        oblast("Брянская область", RU, 54.05, 51.80, 31.10, 35.30,
            "брянск", "брянская", "брянская обл", "bryansk", "briansk", "bryansk oblast", "bryansk region"),
        oblast("Калужская область", RU, 55.40, 53.25, 33.50, 37.25,
            "калуга", "калужская", "калужская обл", "kaluga", "kaluga oblast", "kaluga region"),
        oblast("Тверская область", RU, 58.90, 55.60, 30.80, 38.30,
            "тверь", "тверская", "тверская обл", "калинин", "tver", "kalinin", "tver oblast", "tver region"),
        oblast("Курская область", RU, 52.40, 50.90, 34.10, 38.50,
            "курск", "курская", "курская обл", "kursk", "kursk oblast", "kursk region"),
        oblast("Орловская область", RU, 53.60, 51.90, 34.70, 38.10,
            "орел", "орловская", "орловская обл", "orel", "oryol", "orel oblast", "orel region"),
        oblast("Московская область", RU, 56.95, 54.20, 35.10, 40.25,
            "москва", "московская", "московская обл", "moscow", "moskva", "moscow oblast", "moscow region"),
        oblast("Тульская область", RU, 55.00, 53.20, 35.80, 39.25,
            "тула", "тульская", "тульская обл", "tula", "tula oblast", "tula region"),
        oblast("Белгородская область", RU, 51.45, 49.80, 35.30, 39.30,
            "белгород", "белгородская", "белгородская обл", "belgorod", "belgorod oblast", "belgorod region"),
        oblast("Воронежская область", RU, 52.10, 49.55, 38.20, 42.90,
            "воронеж", "воронежская", "воронежская обл", "voronezh", "voronezh oblast", "voronezh region"),

        // ===== Belarus cities =====
        city("Брест", BY, 52.10, 23.70, "brest", "brest litovsk", "brest-litovsk"),
        city("Барановичи", BY, 53.13, 26.02, "baranovichi", "baranowicze", "baranavichy"),
        city("Пинск", BY, 52.12, 26.10, "pinsk"),
        city("Кобрин", BY, 52.21, 24.36, "kobrin", "kobryn"),
        city("Лунинец", BY, 52.25, 26.80, "luninets", "luniniec"),

        city("Минск", BY, 53.90, 27.57, "minsk"),
        city("Борисов", BY, 54.23, 28.51, "borisov", "barysaw"),
        city("Молодечно", BY, 54.31, 26.85, "molodechno", "maladzyechna"),
        city("Слуцк", BY, 53.03, 27.56, "slutsk"),

        city("Гомель", BY, 52.43, 31.00, "gomel", "homyel", "homel"),
        city("Мозырь", BY, 52.05, 29.27, "mozyr", "mazyr"),
        city("Речица", BY, 52.36, 30.39, "rechitsa", "rechytsa"),
        city("Жлобин", BY, 52.89, 30.03, "zhlobin"),

        city("Витебск", BY, 55.19, 30.20, "vitebsk", "vitsebsk", "witebsk"),
        city("Полоцк", BY, 55.49, 28.79, "polotsk", "polatsk"),
        city("Орша", BY, 54.51, 30.42, "orsha"),
        city("Лепель", BY, 54.88, 28.70, "lepel"),

        city("Могилёв", BY, 53.90, 30.33, "mogilev", "mahilyow", "mogilyov"),
        city("Бобруйск", BY, 53.15, 29.22, "bobruisk", "babruysk", "bobruysk"),
        city("Быхов", BY, 53.52, 30.25, "bykhov", "bychow"),
        city("Кричев", BY, 53.71, 31.72, "krichev", "krychaw"),

        city("Гродно", BY, 53.68, 23.83, "grodno", "hrodna"),
        city("Лида", BY, 53.89, 25.30, "lida"),
        city("Слоним", BY, 53.09, 25.32, "slonim"),
        city("Волковыск", BY, 53.16, 24.45, "volkovysk", "vawkavysk"),
        city("Щучин", BY, 53.60, 24.75, "shchuchin"),

        // ===== Russian cities =====
        city("Санкт-Петербург", RU, 59.94, 30.31, "leningrad", "saint petersburg", "st petersburg", "petersburg"),
        city("Псков", RU, 57.82, 28.33, "pskov"),
        city("Великие Луки", RU, 56.34, 30.53, "velikiye luki", "velikie luki"),
        city("Новгород", RU, 58.52, 31.27, "novgorod", "veliky novgorod"),
        city("Старая Русса", RU, 57.99, 31.36, "staraya russa"),
        city("Смоленск", RU, 54.78, 32.05, "smolensk"),
        city("Вязьма", RU, 55.21, 34.30, "vyazma", "viazma"),
        city("Ржев", RU, 56.26, 34.33, "rzhev"),
        city("Брянск", RU, 53.24, 34.36, "bryansk", "briansk"),
        city("Орёл", RU, 52.97, 36.07, "orel", "oryol"),
        city("Курск", RU, 51.73, 36.19, "kursk"),
        city("Белгород", RU, 50.60, 36.59, "belgorod"),
        city("Воронеж", RU, 51.67, 39.21, "voronezh"),
        city("Тула", RU, 54.19, 37.62, "tula"),
        city("Калуга", RU, 54.51, 36.26, "kaluga"),
        city("Тверь", RU, 56.86, 35.90, "tver", "kalinin"),
        city("Москва", RU, 55.75, 37.62, "moscow", "moskva"),
        city("Витебск-Сураж", RU, 55.41, 30.72, "surazh"),
        city("Невель", RU, 56.02, 29.93, "nevel"),
        city("Новосокольники", RU, 56.34, 30.15, "novosokolniki"),
    )
}
