package com.norrelix.tools.naraapp.georef

import com.norrelix.tools.naraapp.ProgramTest
import com.norrelix.tools.naraapp.json
import com.norrelix.tools.naraapp.pngBytes
import com.norrelix.tools.naracore.georef.FitResult
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class GeorefStateTest : ProgramTest() {
    private val dir: File = Files.createTempDirectory("georef").toFile()

    @AfterTest
    fun removeDir() {
        dir.deleteRecursively()
    }

    /** A 400×300 scan of Minsk at 1:50 000, opened as a record with its archive position. */
    private fun openScan(naId: String? = null, share: Boolean = false): GeorefState {
        val scan = File(dir, "scan.png").apply { writeBytes(pngBytes(400, 300)) }
        val state = GeorefState(h.scope)
        if (share) {
            state.shareClient = GeorefShareClient(server.url)
            state.shareKey = "DSC-TESTS-TESTS-TESTS-TESTS"
            state.shareDeviceId = "device-1"
        }
        h.onMain { state.open(scan, "Минск", naId, 53.9, 27.56, "1:50 000") }
        h.until("the scan") { state.preview != null && state.busy == null }
        return state
    }

    private fun GeorefState.pair(px: Double, py: Double, lat: Double, lng: Double) = h.onMain {
        placeOnImage(px, py)
        placeOnMap(lat, lng)
    }

    @Test
    fun `points give a seed frame, a similarity fit with an error, affine needs three, remove renumbers`() {
        val state = openScan()
        val archive = state.points.single()
        assertTrue(archive.fromArchive && archive.complete)
        assertEquals(200.0 to 150.0, archive.pixelX to archive.pixelY)
        assertTrue((state.fit as FitResult.Success).exactFit)
        assertTrue(state.rotationEditable)

        state.pair(20.0, 20.0, 53.965, 27.45)
        assertTrue((state.fit as FitResult.Success).exactFit)
        h.onMain { state.chooseModel(FitModel.AFFINE) }
        assertTrue(state.status.startsWith("Нужно точек: 3, поставлено 2"), state.status)

        h.onMain { state.chooseModel(FitModel.SIMILARITY) }
        state.pair(380.0, 280.0, 53.84, 27.69)
        val fit = assertIs<FitResult.Success>(state.fit)
        assertFalse(fit.exactFit)
        assertEquals(3, fit.residualsMeters.size)
        assertTrue(fit.rmseMeters > 0.0 && "средняя ошибка" in state.status, state.status)
        assertFalse(state.rotationEditable)

        h.onMain { state.remove(2) }
        assertEquals(listOf(1, 2), state.points.map { it.id })
        assertEquals(380.0, state.points[1].pixelX)
    }

    @Test
    fun `export writes tiles and info, and a cancelled export leaves no file`() {
        val state = openScan()
        val target = File(dir, "minsk.sqlitedb")
        h.onMain { state.setZoomRange(10, 12); state.export(target) }
        h.until("the export", 60_000) { state.exported != null }
        DriverManager.getConnection("jdbc:sqlite:${target.path}").use { c ->
            c.createStatement().use { st ->
                st.executeQuery("SELECT COUNT(*), MIN(z), MAX(z) FROM tiles").use { rs ->
                    assertTrue(rs.getInt(1) > 0)
                    assertEquals(17 - 12, rs.getInt(2))
                    assertEquals(17 - 10, rs.getInt(3))
                }
                st.executeQuery("SELECT minzoom, maxzoom FROM info").use { rs -> assertEquals(5, rs.getInt(1)); assertEquals(7, rs.getInt(2)) }
            }
        }

        val big = File(dir, "big.sqlitedb")
        h.onMain { state.setZoomRange(6, 17); state.export(big) }
        h.until("the export to start") { state.busy?.contains("%") == true }
        h.onMain { state.cancelExport() }
        Thread.sleep(500)
        assertFalse(big.exists())
        assertFalse(File(dir, "big.sqlitedb.part").exists())
        assertEquals("Сборка карты остановлена", state.status)
    }

    @Test
    fun `a shared alignment is scaled to the scan, sharing sends one, is offered again for the next scan, or shows the refusal`() {
        // n1 has an alignment made on a scan twice as large; a submission for n3 is refused.
        server.route("/api/georef") { ex ->
            when {
                ex.requestMethod == "POST" && "n3" in server.requests.last() -> json(422, """{"error":"too_few_points"}""")
                ex.requestMethod == "POST" -> json(200, "{}")
                ex.requestURI.query == "naId=n1" -> json(200, """{"georeferenced":true,"transform":{"a":6,"b":0,"c":3068000,"d":0,
                    "e":-6,"f":7150000},"imageWidth":800,"imageHeight":600,"rmseMeters":12.5,"points":4}""")
                else -> json(200, """{"georeferenced":false}""")
            }
        }
        val state = openScan(naId = "n1", share = true)
        h.until("the shared alignment") { state.sharedGeorefApplied }
        val t = assertNotNull(state.transform)
        assertEquals(12.0, t.a, 1e-9)
        assertEquals(-12.0, t.e, 1e-9)
        assertEquals(3068000.0, t.c, 1e-9)
        assertEquals(12.5, (state.fit as FitResult.Success).rmseMeters)
        assertFalse(state.shareOffered)

        val fresh = openScan(naId = "n2", share = true)
        fresh.pair(20.0, 20.0, 53.965, 27.45)
        fresh.pair(380.0, 280.0, 53.84, 27.69)
        assertTrue(fresh.shareOffered)
        h.onMain { fresh.shareGeoref() }
        h.until("the share") { fresh.shareState == GeorefState.ShareState.SENT }
        val sent = server.requests.last()
        assertTrue(sent.startsWith("POST /api/georef") && "\"naId\":\"n2\"" in sent && "\"points\":3" in sent, sent)

        // The next scan opened in the same studio is offered for sharing again.
        h.onMain { fresh.open(File(dir, "scan.png"), "Минск", "n4", 53.9, 27.56, "1:50 000") }
        h.until("the next scan") { fresh.points.size == 1 && fresh.busy == null }
        fresh.pair(20.0, 20.0, 53.965, 27.45)
        fresh.pair(380.0, 280.0, 53.84, 27.69)
        assertTrue(fresh.shareOffered)

        val refused = openScan(naId = "n3", share = true)
        refused.pair(20.0, 20.0, 53.965, 27.45)
        refused.pair(380.0, 280.0, 53.84, 27.69)
        h.onMain { refused.shareGeoref() }
        h.until("the refusal") { refused.shareError.isNotEmpty() }
        assertEquals(GeorefState.ShareState.IDLE, refused.shareState)
        assertTrue(refused.shareError.startsWith("Нужно хотя бы три точки"), refused.shareError)
    }
}
