package com.norrelix.tools.naraapp.state

import com.norrelix.tools.naraapp.CATALOG
import com.norrelix.tools.naraapp.ProgramTest
import com.norrelix.tools.naraapp.TestServer
import com.norrelix.tools.naraapp.config.AppPaths
import com.norrelix.tools.naraapp.config.AppSettings
import com.norrelix.tools.naraapp.config.AppStore
import com.norrelix.tools.naraapp.freshProgram
import com.norrelix.tools.naraapp.json
import com.norrelix.tools.naraapp.license.LicenseState
import com.norrelix.tools.naraapp.startProgram
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LicenseAndCatalogTest : ProgramTest() {
    @Test
    fun `a refused key shows the server's message and leaves the program unlicensed`() {
        freshProgram(server, storedKey = false)
        server.route("/api/license/activate") { json(403, """{"error":"unknown_key"}""") }
        val state = h.startProgram()
        h.onMain { state.keyInput = "DSC-AAAAA-BBBBB-CCCCC-DDDDD"; state.activate() }
        h.until("the verdict") { state.licenseState is LicenseState.Rejected }
        assertEquals("Такого ключа нет. Проверьте, не перепутаны ли символы.", (state.licenseState as LicenseState.Rejected).message)
        assertFalse(state.licensed)
        assertFalse(AppPaths.licenseFile.exists())
    }

    @Test
    fun `a key bound elsewhere offers the transfer, and a refused transfer stores no licence`() {
        freshProgram(server, storedKey = false)
        server.route("/api/license/activate") { json(409, """{"error":"transfer_required"}""") }
        server.route("/api/license/transfer") { json(429, """{"error":"transfer_too_soon"}""") }
        val state = h.startProgram()
        h.onMain { state.keyInput = "DSC-AAAAA-BBBBB-CCCCC-DDDDD"; state.activate() }
        h.until("the verdict") { state.licenseState is LicenseState.BoundElsewhere }
        assertEquals(LicenseState.BoundElsewhere(null, canTransferNow = true), state.licenseState)
        assertFalse(state.licensed)

        h.onMain { state.transferHere() }
        h.until("the transfer's verdict") { state.licenseState == LicenseState.BoundElsewhere(null, canTransferNow = false) }
        assertEquals(
            """POST /api/license/transfer {"key":"DSC-AAAAA-BBBBB-CCCCC-DDDDD","deviceId":"${state.deviceId}"}""",
            server.requests.last(),
        )
        assertFalse(state.licensed)
        assertFalse(AppPaths.licenseFile.exists())
    }

    @Test
    fun `an empty key sends nothing`() {
        freshProgram(server, storedKey = false)
        server.route("/api/license/activate") { json(403, """{"error":"unknown_key"}""") }
        val state = h.startProgram()
        h.onMain { state.activate("   ") }
        Thread.sleep(200)
        assertTrue(server.requests.none { "/api/license" in it })
        assertEquals(LicenseState.Missing, state.licenseState)
    }

    @Test
    fun `a stored licence opens the cached catalogue while the server can't be reached`() {
        freshProgram(server, storedKey = true)
        AppPaths.catalogCache.writeText(CATALOG)
        val state = h.startProgram()
        assertTrue(state.licenseState is LicenseState.Offline)
        assertTrue(state.licensed)
        assertTrue(state.workingOffline)
        assertEquals(CatalogState.READY, state.catalogState)
        h.until("the search") { state.results.size == 4 }
    }

    @Test
    fun `a refresh fills the results, and a failed first load shows FAILED with the reason`() {
        freshProgram(server, storedKey = true)
        server.route("/data/nara-store-index-v1.json") { json(500, "{}") }
        val state = h.startProgram()
        assertEquals(CatalogState.FAILED, state.catalogState)
        assertEquals("HTTP 500", state.catalogFailure)

        server.route("/data/nara-store-index-v1.json") { json(200, CATALOG) }
        h.onMain { state.refreshCatalog() }
        h.until("the refreshed results") { state.results.size == 4 }
        assertEquals(CatalogState.READY, state.catalogState)
        assertEquals(4, state.matchCount)
        assertTrue(AppPaths.catalogCache.exists())
    }

    @Test
    fun `a new server address takes the next refresh and is saved, a blank one falls back to the default`() {
        freshProgram(server, storedKey = true)
        val state = h.startProgram()
        TestServer().use { other ->
            other.route("/data/nara-store-index-v1.json") { json(200, CATALOG) }
            h.onMain { state.updateServer(" ${other.url} "); state.refreshCatalog() }
            h.until("the results from the new address") { state.results.size == 4 }
            assertEquals(other.url, AppStore.loadSettings().serverUrl)
        }
        h.onMain { state.updateServer("  ") }
        assertEquals(AppSettings.DEFAULT_SERVER, state.settings.serverUrl)
        assertEquals(AppSettings.DEFAULT_SERVER, AppStore.loadSettings().serverUrl)
    }
}
