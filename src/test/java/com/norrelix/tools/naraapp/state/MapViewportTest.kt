package com.norrelix.tools.naraapp.state

import com.norrelix.tools.naraapp.CATALOG
import com.norrelix.tools.naraapp.ProgramTest
import com.norrelix.tools.naraapp.freshProgram
import com.norrelix.tools.naraapp.json
import com.norrelix.tools.naraapp.startProgram
import com.norrelix.tools.naracore.map.TileSource
import kotlin.test.Test
import kotlin.test.assertEquals

class MapViewportTest : ProgramTest() {
    private fun program(): AppState {
        freshProgram(server, storedKey = true)
        server.route("/data/nara-store-index-v1.json") { json(200, CATALOG) }
        return h.startProgram()
    }

    @Test
    fun `zooming at a point keeps its offset from the centre`() {
        val state = program()
        h.onMain { state.setMapViewport(54.0, 30.0, 8) }
        val (cx, cy) = state.viewportTiles()
        val (lat, lng) = TileSource.fromTileXY(cx + 1.5, cy - 0.5, 8)
        h.onMain { state.zoomMapAt(1, lat, lng, 1.5, -0.5) }
        assertEquals(9, state.mapZoom)
        val (ax, ay) = TileSource.toTileXY(lat, lng, 9)
        val (nx, ny) = state.viewportTiles()
        assertEquals(1.5, ax - nx, 1e-6)
        assertEquals(-0.5, ay - ny, 1e-6)
    }

    @Test
    fun `going to a place moves the viewport for coordinates and names, and not for the unknown`() {
        val state = program()
        h.onMain { state.goToPlace("53.9 27.56") }
        assertEquals(53.9, state.mapLat, 1e-9)
        assertEquals(27.56, state.mapLng, 1e-9)
        assertEquals(14, state.mapZoom)

        // A name shared by an oblast and its city goes to the oblast, as lookup ranks it first.
        h.onMain { state.goToPlace("Гомель") }
        assertEquals(52.275, state.mapLat, 1e-9)
        assertEquals(29.4, state.mapLng, 1e-9)
        assertEquals(8, state.mapZoom)
        assertEquals("Карта: Гомельская область", state.status)

        h.onMain { state.goToPlace("Атлантида") }
        assertEquals(52.275, state.mapLat, 1e-9)
        assertEquals("Не нашёл «Атлантида». Попробуйте область или город, либо вставьте координаты.", state.status)
    }

    @Test
    fun `a search while the map is shown asks the map to fit`() {
        val state = program()
        h.onMain { state.showView(BrowseView.MAP) }
        val before = state.mapFitRequest
        h.onMain { state.onQueryChange("брест") }
        h.until("the fit request") { state.mapFitRequest == before + 1 }
        assertEquals(listOf("3"), state.mapRows.map { it.naId })
    }
}
