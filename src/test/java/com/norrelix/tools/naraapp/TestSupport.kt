package com.norrelix.tools.naraapp

import com.norrelix.tools.naraapp.config.AppPaths
import com.norrelix.tools.naraapp.config.AppSettings
import com.norrelix.tools.naraapp.config.AppStore
import com.norrelix.tools.naraapp.config.StoredLicense
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naraapp.state.CatalogState
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.fail

class Reply(val code: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

fun json(code: Int, text: String) = Reply(code, text.toByteArray(), mapOf("Content-Type" to "application/json"))

/** A loopback HTTP server whose routes the test sets; unrouted paths answer 404. */
class TestServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    /** "METHOD path?query body" of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.start()
    }

    fun route(path: String, handler: (HttpExchange) -> Reply) {
        runCatching { server.removeContext(path) }
        server.createContext(path) { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            requests.add("${ex.requestMethod} ${ex.requestURI} $body")
            val reply = handler(ex)
            reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        }
    }

    override fun close() = server.stop(0)
}

/** A scope on one thread of its own, like the window's, and a wait for what it does. */
class Harness : AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor()
    val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())

    fun <T> onMain(block: () -> T): T = runBlocking(scope.coroutineContext) { block() }

    fun until(what: String, millis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!onMain(condition)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    override fun close() {
        scope.cancel()
        executor.shutdownNow()
    }
}

/** A test with its own loopback server and program thread. */
abstract class ProgramTest {
    protected val server = TestServer()
    protected val h = Harness()

    @AfterTest
    fun closeServerAndThread() {
        h.close()
        server.close()
    }
}

const val CATALOG = """{"v":1,"generatedAt":"2026-01-01","count":4,"rows":[
 {"i":"1","t":"Аэрофотоснимок, кадр 1","y":"1941","lat":53.9,"lng":27.56,"p":"Минск","s":"1:50 000","h":"k1"},
 {"i":"2","t":"Аэрофотоснимок, кадр 2","y":"1943","lat":53.9,"lng":27.56,"p":"Минск"},
 {"i":"3","t":"Аэрофотоснимок, кадр 3","y":"1944","lat":52.1,"lng":23.7,"p":"Брест"},
 {"i":"4","t":"Sortie 17","y":"1942","lat":54.78,"lng":32.05,"p":"","c":"Россия"}]}"""

/**
 * Fresh program files under the test home, pointed at [server]. With [storedKey] a licence is
 * stored and the licence endpoint can't answer, so the program opens through its offline rule.
 */
fun freshProgram(server: TestServer, storedKey: Boolean) {
    AppPaths.appDir.listFiles()?.forEach { it.deleteRecursively() }
    AppStore.saveSettings(AppSettings(serverUrl = server.url, downloadDir = File(AppPaths.appDir, "dl").path, georefGuideSeen = true))
    if (storedKey) {
        AppStore.saveLicense(StoredLicense(key = "DSC-TESTS-TESTS-TESTS-TESTS", activatedAt = 1L))
        server.route("/api/license/") { Reply(503, "down".toByteArray()) }
    }
}

/** Starts the program as Main.kt does and waits for its first catalogue load to settle. */
fun Harness.startProgram(): AppState {
    val state = onMain { AppState(scope).also { it.start() } }
    until("the catalogue load") { state.catalogState != CatalogState.LOADING }
    return state
}

fun pngBytes(width: Int, height: Int): ByteArray {
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until width) for (y in 0 until height) img.setRGB(x, y, (x * 7 + y * 13) and 0xFFFFFF)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
