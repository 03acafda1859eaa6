/*
 * Converts a georeferenced raster into an SQLite tile database laid out the way RMaps reads it.
 * write drives the flow: it can trim the dark film border with contentBounds, shifts the
 * pixel-to-Mercator transform by the crop offset, derives lat/lng bounds with boundsOf and checks
 * the tile count from estimateTiles against MAX_TILES. For each zoom it walks the range from
 * tileRangeFor and renders each tile by resampling the image through the transform. Empty tiles
 * are dropped and the rest are encoded as PNG or JPEG. Rows go into one transaction in a .part
 * file, which is renamed over the target only after commit.
 */
package com.norrelix.tools.naraapp.georef

import com.norrelix.tools.naracore.georef.Affine
import com.norrelix.tools.naracore.georef.Mercator

import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.sql.DriverManager

import javax.imageio.IIOImage
import javax.imageio.ImageIO

import kotlin.math.floor
import kotlin.math.log2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Запись привязанного плана в SQLite-базу тайлов формата RMaps.
 */
object RmapsWriter {

    /**
     * Tile edge in pixels, used for rendering and also stored in the info table.
     */
    const val TILE_SIZE: Int = 256
    /** Наибольший веб-зум; в базе RMaps зум хранится как 17 − z. */
    const val RMAPS_MAX_WEB_ZOOM: Int = 17
    /** Предел числа тайлов; больше — признак неверной привязки. */
    const val MAX_TILES: Long = 200_000
    /** Наибольшая доля ширины/высоты, срезаемая с каждого края как кайма. */
    private const val MAX_TRIM_FRACTION = 0.05

    // ---- геометрия тайлов ----

    /** Охват тайлами для границ на этом уровне зума. */
    fun tileRangeFor(bounds: GeoBoundsLatLng, zoom: Int): TileRange {
        // The north-west corner gives the smallest tile indices because X grows eastward and Y
        // grows southward; the south-east corner gives the largest.
        val (minX, minY) = tileXY(bounds.north, bounds.west, zoom)  // лево-верх первым
        val (maxX, maxY) = tileXY(bounds.south, bounds.east, zoom)  // право-низ вторым
        // Indices are clamped to 0..n−1 so bounds at or past the Mercator edge still give a valid
        // range; at zoom 2, n = 4, so a fractional x of 4.0 on the east edge becomes 3.
        val n = 1 shl zoom
        return TileRange(
            minX = floor(minX).toInt().coerceIn(0, n - 1),
            maxX = floor(maxX).toInt().coerceIn(0, n - 1),
            minY = floor(minY).toInt().coerceIn(0, n - 1),
            maxY = floor(maxY).toInt().coerceIn(0, n - 1),
        )
    }

    /** (широта, долгота) → дробные координаты тайла в схеме XYZ; ось Y идёт от верхнего края. */
    private fun tileXY(lat: Double, lng: Double, zoom: Int): Pair<Double, Double> {
        // Maps Mercator meters linearly onto 0..n: mx = −HALF_CIRCUMFERENCE gives x = 0 and my =
        // +HALF_CIRCUMFERENCE gives y = 0, so at zoom 1 the point (0°, 0°) lands at (1.0, 1.0),
        // the shared corner of the four tiles.
        val n = (1 shl zoom).toDouble()
        val (mx, my) = Mercator.project(lat, lng)
        val x = (mx + Mercator.HALF_CIRCUMFERENCE) / (2 * Mercator.HALF_CIRCUMFERENCE) * n
        val y = (Mercator.HALF_CIRCUMFERENCE - my) / (2 * Mercator.HALF_CIRCUMFERENCE) * n
        return x to y
    }

    /**
     * Projects the four image corners through the transform and takes the extremes, so a rotated
     * or skewed plan gets an axis-aligned box that encloses all of it.
     */
    fun boundsOf(transform: Affine, imageWidth: Int, imageHeight: Int): GeoBoundsLatLng {
        val corners = listOf(
            0.0 to 0.0, imageWidth.toDouble() to 0.0,
            0.0 to imageHeight.toDouble(), imageWidth.toDouble() to imageHeight.toDouble(),
        ).map { (x, y) -> transform.toLatLng(x, y) }
        return GeoBoundsLatLng(
            north = corners.maxOf { it.first },
            south = corners.minOf { it.first },
            east = corners.maxOf { it.second },
            west = corners.minOf { it.second },
        )
    }

    /** Сколько тайлов охватывают границы на уровнях от minZoom до maxZoom включительно. */
    fun estimateTiles(bounds: GeoBoundsLatLng, minZoom: Int, maxZoom: Int): Long =
        (minZoom..maxZoom).sumOf { tileRangeFor(bounds, it).count }

    // ---- нативный зум ----

    /**
     * Зум, на котором пиксель тайла примерно равен пикселю исходника.
     * latitude не используется.
     */
    fun nativeZoomFor(transform: Affine, latitude: Double): Int {
        val metersPerPixel = transform.metersPerPixel()
        // A non-positive scale cannot go through log2, so zoom 15 is returned as the fallback.
        if (metersPerPixel <= 0.0) return 15
        // Разрешение Web Mercator на экваторе при z=0, м/пиксель.
        val groundResolutionAtZ0 = 156543.03392804097
        // Each zoom step halves meters per pixel, so the zoom is log2 of the ratio; 4.777 m/px
        // gives log2(≈32770) ≈ 15.0, which rounds to 15, and anything finer than about 1.19 m/px
        // is capped at 17.
        val z = log2(groundResolutionAtZ0 / metersPerPixel)
        return Math.round(z).toInt().coerceIn(1, RMAPS_MAX_WEB_ZOOM)
    }

    /**
     * Прямоугольник без тёмной каймы плёнки: с каждого края срезаются почти сплошь тёмные
     * строки и столбцы, но не больше MAX_TRIM_FRACTION размера.
     */
    fun contentBounds(source: BufferedImage): Rectangle {
        // Trimming is capped per edge: a 2000-pixel-wide image can lose at most 100 columns on the
        // left and 100 on the right.
        val maxTrimX = (source.width * MAX_TRIM_FRACTION).toInt()
        val maxTrimY = (source.height * MAX_TRIM_FRACTION).toInt()
        // Each edge moves inward only while its line counts as border and stops at the first line
        // that does not, so dark lines deeper inside the plan are kept.
        var top = 0
        while (top < maxTrimY && rowIsBorder(source, top)) top++
        var bottom = source.height - 1
        while (bottom > source.height - 1 - maxTrimY && rowIsBorder(source, bottom)) bottom--
        var left = 0
        while (left < maxTrimX && columnIsBorder(source, left)) left++
        var right = source.width - 1
        while (right > source.width - 1 - maxTrimX && columnIsBorder(source, right)) right--
        if (right <= left || bottom <= top) return Rectangle(0, 0, source.width, source.height)
        // right and bottom are inclusive indices, hence the +1 in width and height.
        return Rectangle(left, top, right - left + 1, bottom - top + 1)
    }

    /**
     * Samples every fourth pixel of the row; the row counts as border when at least 98.5% of the
     * samples have luma at or below 24, so a 2000-pixel row gives 500 samples and needs 493 dark
     * ones.
     */
    private fun rowIsBorder(source: BufferedImage, y: Int): Boolean {
        val darkLimit = 24
        val coverage = 0.985   // доля тёмных пикселей, при которой строка/столбец считаются каймой
        var dark = 0
        var seen = 0
        var x = 0
        while (x < source.width) {
            if (luma(source.getRGB(x, y)) <= darkLimit) dark++
            seen++; x += 4
        }
        // With zero width the loop never runs and 0 >= 0 would pass, so seen > 0 keeps an empty
        // sample from counting as border.
        return seen > 0 && dark >= seen * coverage
    }

    /**
     * Same test as rowIsBorder, walking down a column with the same step and thresholds.
     */
    private fun columnIsBorder(source: BufferedImage, x: Int): Boolean {
        val darkLimit = 24
        val coverage = 0.985
        var dark = 0
        var seen = 0
        var y = 0
        while (y < source.height) {
            if (luma(source.getRGB(x, y)) <= darkLimit) dark++
            seen++; y += 4
        }
        return seen > 0 && dark >= seen * coverage
    }

    /**
     * Weighted red, green and blue with the 0.299/0.587/0.114 weights in integer thousandths,
     * giving 0..255; white 0xFFFFFF yields 255, black yields 0, and the alpha bits are masked out.
     */
    private fun luma(rgb: Int): Int = (((rgb shr 16) and 0xFF) * 299 + ((rgb shr 8) and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000

    // ---- запись ----

    /**
     * Пишет базу сначала во временный файл .part и затем переименовывает его в target.
     *
     * @param onProgress (сделано, всего) — после каждого тайла.
     */
    suspend fun write(
        source: BufferedImage,
        transform: Affine,
        target: File,
        minZoom: Int,
        maxZoom: Int,
        jpegQuality: Float = 0.93f,
        trimFilmBorder: Boolean = true,
        attribution: String = "Mapworks",
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): RmapsResult = withContext(Dispatchers.IO) {
        // Кайму срезаем до нарезки тайлов и сдвигаем привязку на то же смещение.
        val crop = if (trimFilmBorder) contentBounds(source) else Rectangle(0, 0, source.width, source.height)
        val image = if (crop.x == 0 && crop.y == 0 && crop.width == source.width && crop.height == source.height)
            source else source.getSubimage(crop.x, crop.y, crop.width, crop.height)
        // Pixel (0, 0) of the cropped image is pixel (crop.x, crop.y) of the source, so only the
        // translation terms change: c and f become the transform applied to the crop origin, while
        // a, b, d and e stay the same.
        val placed = transform.copy(c = transform.a * crop.x + transform.b * crop.y + transform.c,
            f = transform.d * crop.x + transform.e * crop.y + transform.f)

        // Bounds come from the cropped image and the shifted transform, so they cover only what is
        // actually tiled.
        val bounds = boundsOf(placed, image.width, image.height)
        // The inverse maps Mercator meters back to image pixels and is used by every renderTile
        // call; a null result means the transform cannot be inverted.
        val inverse = checkNotNull(placed.invert()) { "Привязка вырождена — точки лежат на одной линии" }
        // The count is checked before any file is created, so an implausible georeference fails
        // without touching disk.
        val total = estimateTiles(bounds, minZoom, maxZoom)
        require(total <= MAX_TILES) {
            "Привязка требует $total тайлов — это заведомо неверный масштаб, проверьте точки"
        }

        ImageIO.setUseCache(false)   // без дискового кэша
        target.parentFile?.mkdirs()
        // Work goes to a sibling file named after the target plus ".part"; one left from an
        // earlier run is removed first so the schema starts empty.
        val partial = File(target.parentFile, target.name + ".part")
        if (partial.exists()) partial.delete()

        var done = 0L
        var written = 0
        try {
            // All inserts run in one transaction that is committed only at the end, so an
            // interrupted run never leaves a committed partial database.
            DriverManager.getConnection("jdbc:sqlite:${partial.absolutePath}").use { conn ->
                conn.autoCommit = false
                conn.createStatement().use { st ->
                    st.execute("CREATE TABLE IF NOT EXISTS tiles (x INTEGER, y INTEGER, z INTEGER, s INTEGER, image BLOB, PRIMARY KEY (x, y, z, s))")
                    st.execute("CREATE TABLE IF NOT EXISTS info (minzoom INTEGER, maxzoom INTEGER, minlat REAL, maxlat REAL, minlon REAL, maxlon REAL, bounds TEXT, format TEXT, tile_size INTEGER, scheme TEXT, attribution TEXT)")
                    st.execute("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT)")
                }
                conn.prepareStatement("INSERT OR REPLACE INTO tiles (x, y, z, s, image) VALUES (?, ?, ?, 0, ?)")
                    .use { insert ->
                        for (zoom in minZoom..maxZoom) {
                            // This is the same tileRangeFor that estimateTiles uses, so done
                            // reaches exactly total after the last tile.
                            val tiles = tileRangeFor(bounds, zoom)
                            // В базе RMaps зум хранится обратным: 17 − z.
                            val dbZoom = RMAPS_MAX_WEB_ZOOM - zoom
                            for (tileX in tiles.minX..tiles.maxX) {
                                for (tileY in tiles.minY..tiles.maxY) {
                                    // Точка отмены: при отмене запись прерывается, а .part удаляется.
                                    currentCoroutineContext().ensureActive()
                                    val tile = renderTile(image, inverse, tileX, tileY, zoom)
                                    // done counts every visited tile, including skipped empty
                                    // ones, so progress follows the estimate rather than the
                                    // number of rows written.
                                    done++
                                    onProgress(done, total)
                                    // Null tiles, outside the image or fully transparent, produce
                                    // no row; written counts only stored rows.
                                    if (tile != null) {
                                        insert.setInt(1, tileX); insert.setInt(2, tileY); insert.setInt(3, dbZoom)
                                        insert.setBytes(4, encodeTile(tile, jpegQuality))
                                        // The batch is flushed every 200 added rows; the
                                        // executeBatch after the loops sends the remainder, which
                                        // may be zero rows.
                                        insert.addBatch(); written++
                                        if (written % 200 == 0) insert.executeBatch()
                                    }
                                }
                            }
                        }
                        insert.executeBatch()
                    }
                // info stores zooms inverted too, so minzoom comes from maxZoom: web zooms 10..16
                // are stored as 1..7.
                conn.prepareStatement("INSERT INTO info (minzoom, maxzoom, minlat, maxlat, minlon, maxlon, bounds, format, tile_size, scheme, attribution)" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").use { st ->
                    st.setInt(1, RMAPS_MAX_WEB_ZOOM - maxZoom)
                    st.setInt(2, RMAPS_MAX_WEB_ZOOM - minZoom)
                    st.setDouble(3, bounds.south); st.setDouble(4, bounds.north)
                    st.setDouble(5, bounds.west); st.setDouble(6, bounds.east)
                    // The bounds text is ordered west, south, east, north.
                    st.setString(7, "${bounds.west},${bounds.south},${bounds.east},${bounds.north}")
                    st.setString(8, "jpg"); st.setInt(9, TILE_SIZE); st.setString(10, "xyz")
                    st.setString(11, attribution)
                    st.executeUpdate()
                }
                conn.createStatement().use { it.execute("INSERT INTO android_metadata (locale) VALUES ('ru_RU')") }
                // Single commit point; after it the .part file holds the complete database.
                conn.commit()
            }
            // An existing target is deleted before the rename; if that fails, the write aborts and
            // the catch removes the .part file, leaving the old target in place.
            if (target.exists() && !target.delete()) {
                error("Не удалось заменить прежний файл ${target.name} — возможно, он открыт")
            }
            if (!partial.renameTo(target)) {
                error("Не удалось переименовать ${partial.name} в ${target.name}")
            }
        } catch (t: Throwable) {
            // Any failure, including cancellation raised by ensureActive, deletes the partial file
            // and rethrows the original throwable.
            partial.delete()
            throw t
        }
        // The size is read from the renamed target, and written excludes empty tiles.
        RmapsResult(target, written, target.length(), bounds)
    }

    /**
     * Один тайл, нарисованный из исходника через обратную привязку.
     * null — если тайл вне изображения или пустой.
     */
    private fun renderTile(source: BufferedImage, inverse: Affine, tileX: Int, tileY: Int, zoom: Int): BufferedImage? {
        // Tile (tileX, tileY) covers tileSpan meters on each side; its west edge is mxMin and its
        // north edge is myMax, because tile Y counts down from the top of the Mercator square.
        val n = 1 shl zoom
        val tileSpan = 2 * Mercator.HALF_CIRCUMFERENCE / n
        val mxMin = -Mercator.HALF_CIRCUMFERENCE + tileX * tileSpan
        val myMax = Mercator.HALF_CIRCUMFERENCE - tileY * tileSpan

        // углы тайла в пикселях исходника — тайлы вне изображения пропускаем
        val corners = listOf(
            inverse.apply(mxMin, myMax), inverse.apply(mxMin + tileSpan, myMax),
            inverse.apply(mxMin, myMax - tileSpan), inverse.apply(mxMin + tileSpan, myMax - tileSpan),
        )
        // An axis-aligned box around the four corners in image pixels; a tile is skipped only when
        // that box lies wholly left of, right of, above or below the image.
        val minPx = corners.minOf { it.first };  val maxPx = corners.maxOf { it.first }
        val minPy = corners.minOf { it.second }; val maxPy = corners.maxOf { it.second }
        if (maxPx < 0 || minPx > source.width || maxPy < 0 || minPy > source.height) return null

        // A new ARGB image starts fully transparent, so any area the source does not cover stays
        // at alpha 0.
        val tile = BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB)
        val g = tile.createGraphics()
        try {
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY)
            g.setRenderingHint(java.awt.RenderingHints.KEY_ALPHA_INTERPOLATION, java.awt.RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY)

            // tileSpan halves with each zoom while TILE_SIZE stays fixed, so meters per tile pixel
            // halves too.
            val metersPerTilePixel = tileSpan / TILE_SIZE
            // Пиксели исходника → пиксели тайла: прямая привязка в метрах, затем сдвиг и масштаб тайла; ось Y перевёрнута.
            val affine = inverse.invert() ?: return null
            // AffineTransform takes (m00, m10, m01, m11, m02, m12); tile u = (mx −
            // mxMin)/metersPerTilePixel and v = (myMax − my)/metersPerTilePixel, and substituting
            // the forward transform gives these six terms, with the second row negated because v
            // grows downward while my grows upward.
            val t = AffineTransform(
                affine.a / metersPerTilePixel, -affine.d / metersPerTilePixel,
                affine.b / metersPerTilePixel, -affine.e / metersPerTilePixel,
                (affine.c - mxMin) / metersPerTilePixel, (myMax - affine.f) / metersPerTilePixel,
            )
            g.drawImage(source, t, null)
        } finally {
            g.dispose()
        }
        // The box test above is coarse, so a tile whose box overlaps the image can still get no
        // pixels; isBlank drops such tiles.
        return if (isBlank(tile)) null else tile
    }

    /**
     * A tile is blank only when every pixel has alpha 0; the scan returns at the first covered
     * pixel.
     */
    private fun isBlank(tile: BufferedImage): Boolean {
        var x = 0
        while (x < TILE_SIZE) {
            var y = 0
            while (y < TILE_SIZE) {
                // Checks all 65536 pixels. Any non-zero alpha means the tile has content.
                if ((tile.getRGB(x, y) ushr 24) != 0) return false
                y++
            }
            x++
        }
        return true
    }

    /**
     * Any pixel with alpha below 255, such as partial coverage at the plan's edge, sends the tile
     * to PNG so the transparency is kept; the scan stops at the first such pixel.
     */
    private fun hasTransparency(tile: BufferedImage): Boolean {
        for (y in 0 until TILE_SIZE) for (x in 0 until TILE_SIZE) if ((tile.getRGB(x, y) ushr 24) != 255) return true
        return false
    }

    /**
     * Тайлы с прозрачностью — в PNG, непрозрачные — в JPEG.
     */
    private fun encodeTile(tile: BufferedImage, quality: Float): ByteArray {
        if (hasTransparency(tile)) {
            val out = ByteArrayOutputStream(65536)
            ImageIO.write(tile, "png", out)
            return out.toByteArray()
        }
        // Fully opaque tiles are redrawn onto an RGB image because the JPEG output carries no
        // alpha channel.
        val opaque = BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB)
        val g = opaque.createGraphics()
        g.drawImage(tile, 0, 0, null)
        g.dispose()
        return encodeJpeg(opaque, quality)
    }

    /**
     * JPEG через ImageWriter, чтобы задать качество сжатия.
     */
    private fun encodeJpeg(image: BufferedImage, quality: Float): ByteArray {
        // next() takes the first registered JPEG writer; it is released with dispose after the
        // output stream is closed.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val out = ByteArrayOutputStream(32768)
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            val params = writer.defaultWriteParam
            if (params.canWriteCompressed()) {
                params.compressionMode = javax.imageio.ImageWriteParam.MODE_EXPLICIT
                // Quality is clamped to 0.1..1.0, so the default 0.93 passes unchanged and
                // out-of-range values are pinned to the nearest limit; writers that cannot
                // compress keep their default parameters.
                params.compressionQuality = quality.coerceIn(0.1f, 1.0f)
            }
            writer.write(null, IIOImage(image, null, null), params)
        }
        writer.dispose()
        return out.toByteArray()
    }
}
