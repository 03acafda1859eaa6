package com.norrelix.tools.naraapp.download

import java.io.File
import java.io.FileInputStream
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**
 * Локальная конвертация скачанного скана в JPEG.
 */
internal object ImageConvert {

    private const val JPEG_QUALITY = 92

    /** true, если файл уже JPEG (SOI = FF D8 FF). */
    fun isJpeg(file: File): Boolean = runCatching {
        FileInputStream(file).use { input ->
            val head = ByteArray(3)
            // Files shorter than three bytes, or unreadable ones, count as not JPEG.
            input.read(head) == 3 &&
                head[0] == 0xFF.toByte() &&
                head[1] == 0xD8.toByte() &&
                head[2] == 0xFF.toByte()
        }
    }.getOrDefault(false)

    /**
     * Если файл не JPEG — перекодирует его в JPEG рядом, удаляет исходник
     * и возвращает новый файл. Для уже-JPEG/недекодируемого вернёт null (файл не трогаем).
     */
    fun toJpeg(source: File): File? {
        if (isJpeg(source)) return null

        val bytes = runCatching { source.readBytes() }.getOrNull() ?: return null
        val jpeg = runCatching {
            val image = Image.makeFromEncoded(bytes)               // Skia сам определяет формат
            // A null encoding leads toJpeg to return null and leave source untouched.
            image.encodeToData(EncodedImageFormat.JPEG, JPEG_QUALITY)?.bytes
        }.getOrNull() ?: return null

        // `scan.png` → `scan.jpg`.
        val target = File(source.parentFile, source.nameWithoutExtension + ".jpg")
        return runCatching {
            target.writeBytes(jpeg)
            // When source is already named .jpg, target is that same file and now holds the JPEG,
            // so deleting would lose it. An empty target keeps the original.
            if (target.exists() && target.length() > 0 && target != source) {
                source.delete()
            }
            target
        }.getOrNull()
    }
}
