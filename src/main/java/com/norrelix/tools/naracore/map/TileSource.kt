package com.norrelix.tools.naracore.map

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.norrelix.tools.naracore.georef.Mercator
import com.norrelix.tools.naracore.net.HttpClients
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/**
 * Raster map tiles in the standard XYZ slippy-map scheme (256 px tiles,
 * Web-Mercator). Fetched tiles are kept in a small on-disk cache, and decoded
 * bitmaps in a bounded in-memory LRU.
 * Failed fetches fail fast (20s per request, one retry) and never
 * poison the memory cache — the next request retries. Concurrency is gated per
 * host: OSM tile servers get 2 simultaneous requests, every other tile CDN 12.
 *
 * Every tile request carries an identifying User-Agent.
 */
object TileSource {

    const val TILE_SIZE = 256
    const val MAX_ZOOM = 19

    private const val USER_AGENT =
        "MapClient/1.0 (+https://map-client.example; contact@map-client.example)"

    /** Shared HTTP client for tile requests (15 s timeout). */
    internal val http: HttpClient by lazy {
        HttpClients.create(Duration.ofSeconds(15))
    }

    // OSM tile servers are limited to 2 simultaneous requests; the other tile
    // CDNs share a wider gate.
    private val osmGate = Semaphore(2)
    private val cdnGate = Semaphore(12)

    /** Tiles are immutable per URL, so cache them for the process lifetime.
     *  Bounded LRU capped at 400 decoded bitmaps — evicting the oldest is safe,
     *  it just means that tile re-fetches from disk (or the network) next time. */
    private val memory = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>): Boolean =
            size > 400
    }

    suspend fun tile(x: Int, y: Int, z: Int, basemap: Basemap = Basemap.STANDARD): ImageBitmap? {
        val maxIndex = 1 shl z
        // Rows do not wrap, so a y above or below the map returns null.
        if (z !in 0..basemap.maxZoom || y !in 0 until maxIndex) return null
        // Kotlin's % keeps the sign of x, hence the add-and-mod: x = -1 at z = 2 gives ((-1 % 4) +
        // 4) % 4 = 3.
        val wx = ((x % maxIndex) + maxIndex) % maxIndex   // longitude wraps
        return cached("${basemap.name.lowercase()}/$z/$wx/$y", urlFor(wx, y, z, basemap))
    }

    private fun urlFor(x: Int, y: Int, z: Int, basemap: Basemap): String = when (basemap) {
        Basemap.STANDARD ->
            "https://tile.openstreetmap.org/$z/$x/$y.png"
        // This service orders the path as z/y/x.
        Basemap.SATELLITE ->
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer" +
                "/tile/$z/$y/$x"
    }

    /** The transparent label overlay tile at ([x],[y],[z]); null when off-range. */
    suspend fun labelTile(x: Int, y: Int, z: Int): ImageBitmap? {
        val n = 1 shl z
        if (z !in 0..MAX_ZOOM || y !in 0 until n) return null
        val wx = ((x % n) + n) % n
        return cached("labels2/$z/$wx/$y", labelsUrlFor(wx, y, z))
    }

    /** CARTO `dark_only_labels` — labels only, on a transparent background. */
    private fun labelsUrlFor(x: Int, y: Int, z: Int): String =
        "https://basemaps.cartocdn.com/rastertiles/dark_only_labels/$z/$x/$y.png"

    /** The shared tile fetch/decode/memory-cache primitive, keyed by `key`.
     *  Returns null on failure (a tile that 404s or times out simply doesn't
     *  render). */
    private suspend fun cached(key: String, url: String): ImageBitmap? {
        // Memory first: a tile already decoded this session skips the semaphore
        // entirely, then compete only when it truly has to be fetched.
        synchronized(memory) { memory[key] }?.let { return it }
        val gate = gateFor(url)
        gate.acquire()
        try {
        // Checked again after the permit is acquired, because another coroutine may have decoded
        // this key while this one waited.
        synchronized(memory) { memory[key] }?.let { return it }
        // The disk copy wins over the network; only freshly fetched bytes are written back, and a
        // miss on both returns null.
        val fromDisk = readCache(key)
        val bytes = fromDisk ?: fetchUrl(url) ?: return null
        val bitmap = runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }
            .getOrNull() ?: return null
        // Only bytes that decoded are written back and only a decoded bitmap is stored, so a failed
        // fetch or decode leaves nothing behind and the next call tries again.
        if (fromDisk == null) writeCache(key, bytes)
        synchronized(memory) { memory[key] = bitmap }
        return bitmap
        } finally {
            gate.release()
        }
    }

    /** OSM tile servers get the 2-permit gate; everything else shares the
     *  CDN-class gate. */
    private fun gateFor(url: String): Semaphore =
        if (url.contains("openstreetmap.org")) osmGate else cdnGate

    private suspend fun fetchUrl(url: String): ByteArray? = withContext(Dispatchers.IO) {
        repeat(2) { attempt ->   // one retry for transient CDN hiccups, then give up
            try {
                val request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", USER_AGENT)
                    .GET().build()
                val response = http.send(request, HttpResponse.BodyHandlers.ofByteArray())
                if (response.statusCode() == 200) return@withContext response.body()
                // A 4xx ends at once; 5xx and other non-200 codes fall through to the retry.
                if (response.statusCode() in 400..499) return@withContext null   // permanent
            } catch (e: Throwable) {
                // timeout / connection reset / bad URL — retry once below
            }
            // The pause happens only between the two attempts, never after the last one.
            if (attempt == 0) delay(300)
        }
        null
    }

    /**
     * Slashes become underscores, so every tile is one flat file: "standard/3/5/2" becomes
     * "standard_3_5_2.png".
     */
    internal fun cacheFile(key: String): File = File(cacheDir, key.replace('/', '_') + ".png")

    /** The on-disk tile cache directory. Defaults to a folder in the JVM temp
     *  dir; it can be pointed elsewhere at startup. */
    @Volatile
    var cacheDir: File = File(System.getProperty("java.io.tmpdir"), "norrelix-map-tiles")
        .also { it.mkdirs() }

    private suspend fun readCache(key: String): ByteArray? = withContext(Dispatchers.IO) {
        val f = cacheFile(key)
        // A zero-length file counts as a miss, so the tile is fetched again.
        if (f.exists() && f.length() > 0) runCatching { f.readBytes() }.getOrNull() else null
    }

    private suspend fun writeCache(key: String, bytes: ByteArray) {
        // A failed write is ignored; the caller still gets the tile. The bytes go to a temporary
        // file that is then moved into place, so a write cut short never leaves a partial tile.
        withContext(Dispatchers.IO) {
            runCatching {
                val part = File(cacheDir, cacheFile(key).name + ".part").apply { writeBytes(bytes) }
                Files.move(part.toPath(), cacheFile(key).toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    // ------------------------------------------------------------------
    //  Web-Mercator math (tile index <-> lat/lng)
    // ------------------------------------------------------------------
    /** Fractional tile coordinate for a lat/lng at the given zoom. */
    fun toTileXY(lat: Double, lng: Double, zoom: Int): Pair<Double, Double> {
        val n = (1 shl zoom).toDouble()
        val (mx, my) = Mercator.project(lat, lng)          // Web-Mercator metres
        // mx spans ±20037508.34 m, so mx = 0 at zoom 1 gives x = 1.0.
        val x = (mx + Mercator.HALF_CIRCUMFERENCE) / (2 * Mercator.HALF_CIRCUMFERENCE) * n
        val y = (Mercator.HALF_CIRCUMFERENCE - my) / (2 * Mercator.HALF_CIRCUMFERENCE) * n   // y grows downward from north edge
        return x to y
    }

    /** Fractional tile coordinate → lat/lng at the given zoom. */
    fun fromTileXY(tx: Double, ty: Double, zoom: Int): Pair<Double, Double> {
        val n = (1 shl zoom).toDouble()
        val mx = tx / n * (2 * Mercator.HALF_CIRCUMFERENCE) - Mercator.HALF_CIRCUMFERENCE
        val my = Mercator.HALF_CIRCUMFERENCE - ty / n * (2 * Mercator.HALF_CIRCUMFERENCE)
        return Mercator.unproject(mx, my)
    }

    /**
     * floor rather than truncation, so -0.5 maps to tile -1, not 0.
     */
    fun tileIndex(value: Double): Int = kotlin.math.floor(value).toInt()
}
