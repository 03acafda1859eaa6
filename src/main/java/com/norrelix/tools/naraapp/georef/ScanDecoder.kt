package com.norrelix.tools.naraapp.georef

import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.io.File
import javax.imageio.ImageIO
import javax.imageio.ImageReader
import kotlin.io.use
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/** Decodes a source scan into an RGB [BufferedImage], with guards + ImageIO fallback. */
object ScanDecoder {
    // Scans above this many megapixels are rejected before any pixels are decoded.
    private const val MAX_MEGAPIXELS = 180

    fun open(file: File): ScanDecodeResult {
        val megapixels = probeMegapixels(file)
        // An unknown size skips this guard, so oversized scans are then caught only by the
        // OutOfMemoryError handlers.
        if (megapixels != null && megapixels > MAX_MEGAPIXELS) {
            return ScanDecodeResult.TooLarge(megapixels)
        }
        // Skia is tried first. Any failure other than running out of memory falls through to
        // ImageIO.
        val viaSkia = try {
            decodeWithSkia(file.readBytes())
        } catch (_: OutOfMemoryError) {
            return ScanDecodeResult.TooLarge(megapixels ?: MAX_MEGAPIXELS)
        } catch (_: Exception) {
            null
        }
        if (viaSkia != null) return ScanDecodeResult.Ok(viaSkia)
        val viaImageIo = try {
            ImageIO.read(file)
        } catch (_: OutOfMemoryError) {
            return ScanDecodeResult.TooLarge(megapixels ?: MAX_MEGAPIXELS)
        } catch (_: Exception) {
            null
        }
        // ImageIO.read returns null when no registered reader accepts the file, which is reported
        // as Unreadable.
        return if (viaImageIo != null) ScanDecodeResult.Ok(viaImageIo) else ScanDecodeResult.Unreadable
    }

    /**
     * Both TooLarge and Unreadable become null here.
     */
    fun decode(file: File): BufferedImage? = (open(file) as? ScanDecodeResult.Ok)?.image

    /**
     * Reads only the header (no pixels) via the IIO reader to get the pixel count up front, so an
     * oversized scan is rejected before a multi-GB buffer is ever allocated. `null` = unknown.
     */
    private fun probeMegapixels(file: File): Int? = try {
        ImageIO.createImageInputStream(file)?.use { iis ->
            val reader: ImageReader = ImageIO.getImageReaders(iis).asSequence().firstOrNull()
                ?: return null
            // Integer division truncates, so 12000×9000 gives 108, and 180.9 MP counts as 180 and
            // passes.
            try {
                reader.setInput(iis)
                ((reader.getWidth(0).toLong() * reader.getHeight(0)) / 1_000_000L).toInt()
            } finally {
                // Runs even if reading the header throws, so the reader is always released.
                reader.dispose()
            }
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Returns null when Skia can't make the image so the caller falls through to ImageIO.
     */
    private fun decodeWithSkia(bytes: ByteArray): BufferedImage? {
        val skiaImage = Image.makeFromEncoded(bytes)
        val width = skiaImage.width
        val height = skiaImage.height
        // The native image and bitmap are closed on every return, so their buffers are not held
        // until collection.
        val raw = skiaImage.use {
            if (width <= 0 || height <= 0) return null
            val imageInfo = ImageInfo(width, height, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL)
            Bitmap().use { bitmap ->
                if (!bitmap.allocPixels(imageInfo)) return null
                if (!skiaImage.readPixels(bitmap)) return null
                bitmap.readPixels(imageInfo) ?: return null
            }
        }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        // Pixels are written straight into the raster's backing array, which is always a
        // DataBufferInt for TYPE_INT_RGB.
        val pixels = (image.raster.dataBuffer as DataBufferInt).data
        for (i in pixels.indices) {
            // raw holds 4 bytes per pixel in RGBA order, so pixel 3 starts at byte 12 and its
            // alpha byte is dropped.
            val o = i * 4
            val r = raw[o].toInt() and 0xFF
            val g = raw[o + 1].toInt() and 0xFF
            val b = raw[o + 2].toInt() and 0xFF
            pixels[i] = (r shl 16) or (g shl 8) or b // TYPE_INT_RGB ignores alpha
        }
        return image
    }
}
