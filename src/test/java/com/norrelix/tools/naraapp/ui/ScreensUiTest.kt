package com.norrelix.tools.naraapp.ui

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.norrelix.tools.naraapp.CATALOG
import com.norrelix.tools.naraapp.Reply
import com.norrelix.tools.naraapp.TestServer
import com.norrelix.tools.naraapp.freshProgram
import com.norrelix.tools.naraapp.georef.GeorefState
import com.norrelix.tools.naraapp.json
import com.norrelix.tools.naraapp.pngBytes
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naraapp.state.BrowseView
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ScreensUiTest {
    private val server = TestServer()

    @AfterTest
    fun close() = server.close()

    private fun SemanticsNodeInteractionCollection.any() = fetchSemanticsNodes().isNotEmpty()

    /** The program's state, created and started as Main.kt does. */
    private fun ComposeUiTest.program(screen: @androidx.compose.runtime.Composable (AppState) -> Unit): AppState {
        lateinit var state: AppState
        setContent {
            val scope = rememberCoroutineScope()
            state = remember { AppState(scope) }
            LaunchedEffect(Unit) { state.start() }
            screen(state)
        }
        waitForIdle()
        return state
    }

    private fun licensedCatalogue() {
        freshProgram(server, storedKey = true)
        server.route("/data/nara-store-index-v1.json") { json(200, CATALOG) }
        server.route("/api/licensed-download") {
            Reply(200, pngBytes(40, 30), mapOf("Content-Disposition" to "attachment; filename=\"scan.png\""))
        }
    }

    @Test
    fun `LicenseScreen shows the server's refusal of a typed key`() = runComposeUiTest {
        freshProgram(server, storedKey = false)
        server.route("/api/license/activate") { json(400, """{"error":"bad_key_format"}""") }
        program { LicenseScreen(it) }
        onNodeWithTag("key").performTextInput("DSC-123")
        onNodeWithText("Активировать").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Ключ выглядит неполным", substring = true).any() }
    }

    @Test
    fun `BrowseScreen fills cards and a card's download shows in the downloads panel`() = runComposeUiTest {
        licensedCatalogue()
        program { BrowseScreen(it) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("card-1").any() }
        onNodeWithTag("download-1").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("dl-1").any() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("готово").any() }
    }

    @Test
    fun `the map view shows clusters and a coincident one opens the stack`() = runComposeUiTest {
        licensedCatalogue()
        val state = program { BrowseScreen(it) }
        waitUntil(timeoutMillis = 10_000) { state.catalog.isNotEmpty() }
        runOnIdle { state.showView(BrowseView.MAP) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("cluster-3").any() && onAllNodesWithTag("cluster-1").any() }
        onNodeWithTag("cluster-1").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("stack").any() }
        assertTrue(state.stack.map { it.naId }.containsAll(listOf("1", "2")))
    }

    @Test
    fun `a click on the scan and one on the map make a complete point`() = runComposeUiTest {
        val scan = File(Files.createTempDirectory("scan").toFile(), "own.png").apply { writeBytes(pngBytes(300, 200)) }
        lateinit var state: GeorefState
        setContent {
            val scope = rememberCoroutineScope()
            state = remember { GeorefState(scope).also { it.open(scan, scan.name) } }
            GeorefScreen(state) {}
        }
        waitUntil(timeoutMillis = 10_000) { state.preview != null }
        onNodeWithTag("scan-pane").performClick()
        onNodeWithTag("map-pane").performClick()
        waitForIdle()
        val point = state.points.single()
        assertTrue(point.complete)
        assertTrue(point.pixelX!! in 100.0..200.0 && point.pixelY!! in 50.0..150.0, point.toString())
    }
}
