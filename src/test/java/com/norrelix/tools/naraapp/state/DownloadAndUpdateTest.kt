package com.norrelix.tools.naraapp.state

import com.norrelix.tools.naraapp.BuildInfo
import com.norrelix.tools.naraapp.CATALOG
import com.norrelix.tools.naraapp.ProgramTest
import com.norrelix.tools.naraapp.Reply
import com.norrelix.tools.naraapp.freshProgram
import com.norrelix.tools.naraapp.json
import com.norrelix.tools.naraapp.pngBytes
import com.norrelix.tools.naraapp.startProgram
import com.norrelix.tools.naraapp.update.UpdateClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DownloadAndUpdateTest : ProgramTest() {
    private fun licensedProgram(): AppState {
        freshProgram(server, storedKey = true)
        server.route("/data/nara-store-index-v1.json") { json(200, CATALOG) }
        server.route("/api/licensed-download") { ex ->
            if ("naId=3" in ex.requestURI.rawQuery) json(429, """{"error":"rate_limited"}""")
            else Reply(200, pngBytes(40, 30), mapOf("Content-Disposition" to "attachment; filename=\"scan-1.png\""))
        }
        return h.startProgram().also { s -> h.until("the catalogue") { s.catalog.size == 4 } }
    }

    private fun AppState.row(id: String) = catalog.first { it.naId == id }

    @Test
    fun `a download saves the file once, reports server errors and needs a licence`() {
        val state = licensedProgram()
        h.onMain { state.updateSaveAsJpeg(false); state.download(state.row("1")) }
        h.until("the download") { state.downloadRow("1")?.done == true }
        assertEquals("готово", state.downloadRow("1")!!.status)
        assertEquals("scan-1.png", state.downloadRow("1")!!.file!!.name)
        assertTrue(state.downloadRow("1")!!.file!!.exists())

        h.onMain { state.download(state.row("1")) }
        h.until("the second request") { state.downloadRow("1")?.status == "уже скачан" }

        h.onMain { state.download(state.row("3")) }
        h.until("the refusal") { state.downloadRow("3")?.failed == true }
        assertEquals(
            "Слишком много загрузок подряд. Лимит снимается в течение часа — он стоит против массового выкачивания, обычной работе не мешает.",
            state.downloadRow("3")!!.status,
        )

        h.onMain { state.signOut(); state.download(state.row("2")) }
        assertEquals("Сначала введите ключ", state.status)
        assertNull(state.downloadRow("2"))
    }

    @Test
    fun `with the JPEG setting a PNG download ends as a jpg`() {
        val state = licensedProgram()
        h.onMain { state.download(state.row("1")) }
        h.until("the download") { state.downloadRow("1")?.done == true }
        val file = state.downloadRow("1")!!.file!!
        assertEquals("scan-1.jpg", file.name)
        assertTrue(file.exists())
        assertTrue(file.parentFile.listFiles()!!.none { it.extension == "png" })
    }

    @Test
    fun `a newer manifest sets the update, an equal or older one does not`() {
        server.route("/data/app-version.json") {
            json(200, """{"version":"9.0.1","notes":"Новое","downloadUrl":"https://example.org/nm.zip"}""")
        }
        val state = licensedProgram()
        h.until("the update check") { state.update != null }
        assertEquals("9.0.1", state.update!!.version)

        for (version in listOf(BuildInfo.VERSION, "1.0.9")) {
            server.route("/data/app-version.json") { json(200, """{"version":"$version","downloadUrl":"https://example.org/nm.zip"}""") }
            assertNull(runBlocking { UpdateClient(server.url).check(BuildInfo.VERSION) })
        }
    }
}
