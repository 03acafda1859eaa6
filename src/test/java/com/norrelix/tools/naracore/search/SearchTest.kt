package com.norrelix.tools.naracore.search

import com.norrelix.tools.naracore.geo.GeoBoxes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SearchTest {
    private data class Rec(
        override val naId: String,
        override val title: String,
        override val year: String,
        override val lat: Double?,
        override val lng: Double?,
        override val placeLabel: String? = null,
    ) : SearchableRecord

    private val records = listOf(
        Rec("1", "Минск", "1941", 53.9, 27.56),
        Rec("2", "Sortie 12, frame 4", "1943", 52.2, 24.0),
        Rec("3", "Кадр без места", "1944", null, null),
        Rec("4", "Брянск", "1942", 53.24, 34.36, "Брянск"),
    )

    @Test
    fun `normalize and transliterate`() {
        assertEquals("брест литовск елки", Translit.normalize("  Брест-Литовск,  ЁЛКИ! "))
        assertEquals("minsk", Translit.toLatin("минск"))
        assertEquals("vitebsk 1943", Translit.toLatin("vitebsk 1943"))
        assertTrue(Translit.isCyrillic("Sortie Минск"))
        assertFalse(Translit.isCyrillic("Sortie 12"))
        val variants = Translit.latinVariants("Брестская")
        assertTrue(listOf("brestskaya", "brestskaia", "brestskaja").all { it in variants }, variants.toString())
        assertTrue("mogilyov" in Translit.latinVariants("Могилёв"))
        assertTrue("gomelskaya oblast" in Translit.latinVariants("Гомельская область"))
    }

    @Test
    fun `place aliases rank the oblast first and match Latin and prefixes`() {
        assertEquals(listOf("Брестская область", "Брест"), PlaceAliases.lookup("brest").take(2).map { it.canonical })
        assertEquals("Брестская область", PlaceAliases.lookup("брест").first().canonical)
        assertEquals("Могилёвская область", PlaceAliases.lookup("mogilevskaya").first().canonical)
    }

    @Test
    fun `a Cyrillic and a Latin query find the same record`() {
        assertEquals("1", MapSearch.query(records, "Минск").first().record.naId)
        assertEquals("1", MapSearch.query(records, "minsk").first().record.naId)
        assertEquals("4", MapSearch.query(records, "bryansk").first().record.naId)
    }

    @Test
    fun `a place name ranks the records inside its box`() {
        val hits = MapSearch.query(records, "брестская область")
        assertEquals(listOf("2"), hits.map { it.record.naId })
        assertEquals(MatchKind.PLACE_BBOX, hits.single().match)
        assertEquals("Брестская область", hits.single().matchedPlace)
    }

    @Test
    fun `filters narrow the results`() {
        assertEquals(4, MapSearch.query(records, "").size)
        assertEquals(listOf("1", "2", "4"), MapSearch.query(records, "", MapSearchFilters(onlyWithCoords = true)).map { it.record.naId })
        assertEquals(listOf("4"), MapSearch.query(records, "", MapSearchFilters(countryUi = GeoBoxes.RUSSIA)).map { it.record.naId })
        assertEquals(listOf("2", "4"), MapSearch.query(records, "", MapSearchFilters(yearFrom = 1942, yearTo = 1943)).map { it.record.naId })
        assertEquals(2, MapSearch.lastMatchCount)
    }
}
