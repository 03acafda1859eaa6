package com.norrelix.tools.naracore.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.norrelix.tools.naracore.net.HttpClients
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Loads thumbnails for in-app display. Each loaded source is downscaled to a bounded pixel width
 *  before it enters the in-memory cache, which is bounded by a byte budget. */
object ThumbnailLoader {
    // Persist thumbnails on disk (under the OS temp dir) so re-opening a page or restarting the app
    // doesn't re-download anything. Each file holds a downscaled thumbnail.
    @Volatile var cacheDir: File = File(System.getProperty("java.io.tmpdir"), "norrelix-thumbs").apply { mkdirs() }
    private const val MEMORY_BUDGET_BYTES = 96L * 1024 * 1024

    private const val MAX_BYTES = 8L * 1024 * 1024   // skip anything bigger than 8 MB — it's not a thumbnail
    // Pixel width thumbnails are downscaled to.
    @Volatile var targetWidth: Int = 512
    private const val CACHE_JPEG_QUALITY = 82

    internal val http: HttpClient by lazy { HttpClients.create(Duration.ofSeconds(15)) }
    private val gate = Semaphore(permits = 6)
    private var memoryBytes = 0L
    /**
     * Access order makes this an LRU, so even a plain get reorders entries; every access must hold
     * the memory lock.
     */
    private val memory = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>): Boolean {
            // This runs inside put, before remember adds the new bitmap's size, and drops at most
            // one eldest entry per insertion.
            if (memoryBytes <= MEMORY_BUDGET_BYTES) return false
            memoryBytes -= sizeBytes(eldest.value)
            return true
        }
    }

    /**
     * Assumes 4 bytes per pixel: a 512×384 bitmap counts as 786,432 bytes, so the 96 MB budget
     * holds about 128 of them.
     */
    private fun sizeBytes(bitmap: ImageBitmap) = bitmap.width.toLong() * bitmap.height.toLong() * 4L

    private fun remember(key: String, bitmap: ImageBitmap) {
        synchronized(memory) {
            // Size is added only when the key was absent.
            if (memory.put(key, bitmap) == null) memoryBytes += sizeBytes(bitmap)
        }
    }

    /** Downloaded, size-checked, downscaled (≤ [targetWidth]) JPEG bytes, disk-cached: on a cache hit the
     *  stored bytes ARE the thumbnail (no re-download, no re-encode); on a miss the fetched image is shrunk
     *  once and written. `null` on any failure. */
    suspend fun load(url: String): ImageBitmap? {
        if (url.isBlank()) return null
        synchronized(memory) { memory[url] }?.let { return it }
        return gate.withPermit {
            // Checked again after acquiring the permit because another caller may have loaded the
            // same URL while this one waited.
            synchronized(memory) { memory[url] }?.let { return it }
            val bytes = readCached(url) ?: run {
                // A failure returns from load, releasing the permit, and nothing is cached, so the
                // next call retries.
                val fetched = fetch(url) ?: return null
                val shrunk = shrink(fetched) ?: return null
                writeCache(url, shrunk)
                shrunk
            }
            decodeScaled(bytes)?.also { remember(url, it) }
        }
    }

    private suspend fun fetch(url: String): ByteArray? = withContext(Dispatchers.IO) { runCatching {
        val request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build()
        val resp = http.send(request, HttpResponse.BodyHandlers.ofByteArray())
        if (resp.statusCode() !in 200..299) return@runCatching null
        // The body is already fully buffered here; the size check below still applies when the
        // header is missing or wrong.
        val declared = resp.headers().firstValue("content-length").orElse("").toLongOrNull()
        if (declared != null && declared > MAX_BYTES) return@runCatching null
        resp.body().takeIf { it.size <= MAX_BYTES }
    }.getOrNull() }

    /** Fetched bytes downscaled (≤ [targetWidth]) and re-encoded as JPEG. When neither encoder can shrink
     *  them, the original bytes are kept if they still decode; otherwise `null`. */
    private suspend fun shrink(bytes: ByteArray): ByteArray? = withContext(Dispatchers.IO) {
        shrinkWithSkia(bytes) ?: shrinkWithImageIo(bytes) ?: if (decodeScaled(bytes) != null) bytes else null
    }
    /** Skia downscale + JPEG encode at CACHE_JPEG_QUALITY; images already narrow enough are kept as-is. */
    internal fun shrinkWithSkia(bytes: ByteArray): ByteArray? = runCatching {
        val src = org.jetbrains.skia.Image.makeFromEncoded(bytes)
        // Narrow images keep their original bytes and format, without a JPEG re-encode.
        if (src.width <= targetWidth) bytes else {
            // 2048×1536 gives 512×384; a 10000×5 image would give 0, so the height is raised to 1.
            val h = (src.height.toDouble() * targetWidth / src.width).toInt().coerceAtLeast(1)
            val surface = org.jetbrains.skia.Surface.makeRasterN32Premul(targetWidth, h)
            surface.canvas.drawImageRect(
                src,
                org.jetbrains.skia.Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
                org.jetbrains.skia.Rect.makeWH(targetWidth.toFloat(), h.toFloat()),
            )
            surface.makeImageSnapshot().encodeToData(org.jetbrains.skia.EncodedImageFormat.JPEG, CACHE_JPEG_QUALITY)?.bytes
        }
    }.getOrNull()
    /** ImageIO fallback when Skia can't shrink the bytes; degrades to null on formats ImageIO can't read. */
    internal fun shrinkWithImageIo(bytes: ByteArray): ByteArray? = runCatching {
        val src = ImageIO.read(ByteArrayInputStream(bytes)) ?: return@runCatching null
        if (src.width <= targetWidth) bytes
        else downscale(src).let { scaled -> ByteArrayOutputStream().also { ImageIO.write(scaled, "jpg", it) }.toByteArray().takeIf { it.isNotEmpty() } }
    }.getOrNull()
    /** Decode an image to a bitmap: Skia first, ImageIO fallback. */
    internal suspend fun decodeScaled(bytes: ByteArray): ImageBitmap? = withContext(Dispatchers.IO) {
        // The Skia path does not downscale; it relies on the bytes having been shrunk already.
        // Only the ImageIO path downscales.
        runCatching { org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
            ?: runCatching { ImageIO.read(ByteArrayInputStream(bytes))?.let { downscale(it).toComposeImageBitmap() } }.getOrNull()
    }

    /** Uniform area downscale via getScaledInstance to at most [targetWidth] pixels wide. */
    internal fun downscale(src: BufferedImage): BufferedImage {
        if (src.width <= targetWidth) return src
        val h = (src.height * (targetWidth.toDouble() / src.width)).toInt().coerceAtLeast(1)
        // An RGB target discards any alpha channel.
        val dst = BufferedImage(targetWidth, h, BufferedImage.TYPE_INT_RGB)
        val g = dst.createGraphics()
        g.drawImage(src.getScaledInstance(targetWidth, h, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null)
        g.dispose()
        return dst
    }

    internal fun cacheFile(url: String): File {
        // Hashing gives a fixed 40-character hex name whatever characters the URL holds.
        val digest = MessageDigest.getInstance("SHA-1").digest(url.toByteArray(Charsets.UTF_8))
        val name = digest.joinToString("") { "%02x".format(it) }
        cacheDir.mkdirs()
        return File(cacheDir, "$name.v2.img")
    }

    private suspend fun readCached(url: String): ByteArray? = withContext(Dispatchers.IO) {
        val f = cacheFile(url)
        // Empty or oversized files count as a miss and are fetched again.
        if (!f.exists() || f.length() < 1 || f.length() > MAX_BYTES) return@withContext null
        runCatching { f.readBytes() }.getOrNull()
    }

    private suspend fun writeCache(url: String, bytes: ByteArray) {
        // A failed write is ignored; the thumbnail is still returned for this call.
        withContext(Dispatchers.IO) { runCatching { cacheFile(url).writeBytes(bytes) } }
    }

    fun clearCache() {
        synchronized(memory) {
            memory.clear()
            memoryBytes = 0L
        }
        // This deletes every file in cacheDir, not only thumbnails, and runs outside the memory
        // lock.
        cacheDir.listFiles()?.forEach { it.delete() }
    }

    fun cacheBytes(): Long = cacheDir.listFiles()?.sumOf { it.length() } ?: 0
}
