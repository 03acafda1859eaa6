package com.norrelix.tools.naraapp.georef

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.norrelix.tools.naracore.geo.Footprint
import com.norrelix.tools.naracore.georef.Affine
import com.norrelix.tools.naracore.georef.ControlPoint
import com.norrelix.tools.naracore.georef.FitResult
import com.norrelix.tools.naracore.georef.GeoreferenceSolver
import com.norrelix.tools.naracore.map.Basemap
import com.norrelix.tools.naracore.map.PlaceJump
import com.norrelix.tools.naracore.map.TileSource
import java.awt.image.BufferedImage
import java.io.File
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Georeferencing session state.
 *
 *  - The operator places control points by tapping on the scan and the base map in turn.
 *  - After every placement the fit is recomputed and the resulting error shown live,
 *    so a misplaced point can be caught immediately.
 *  - The scan is drawn over the base map with adjustable opacity.
 *  - The finished alignment is exported as an .rmaps map.
 */
class GeorefState(private val scope: CoroutineScope) {

    var sourceFile by mutableStateOf<File?>(null)
        private set

    var image by mutableStateOf<BufferedImage?>(null)
        private set

    /** The scan rasterized once for Compose. */
    var preview by mutableStateOf<ImageBitmap?>(null)
        private set

    var title by mutableStateOf("")
        private set

    val points = mutableStateListOf<PointDraft>()

    var model by mutableStateOf(FitModel.SIMILARITY)
        private set

    var fit by mutableStateOf<FitResult?>(null)
        private set

    var minZoom by mutableStateOf(11)
        private set
    var maxZoom by mutableStateOf(15)
        private set

    var busy by mutableStateOf<String?>(null)
        internal set
    var status by mutableStateOf("")
        private set

    /** The produced .rmaps file. */
    var exported by mutableStateOf<File?>(null)
        private set

    /** Where the base map is centred while matching up. */
    var mapLat by mutableStateOf(53.9)
        private set
    var mapLng by mutableStateOf(27.56)
        private set
    var mapZoom by mutableStateOf(13)
        private set

    var basemap by mutableStateOf(Basemap.SATELLITE)
        private set

    var showLabels by mutableStateOf(true)
        private set

    /** Scan overlay over the map: visible at [overlayAlpha] opacity while placing points. */
    var overlayVisible by mutableStateOf(true)
        private set
    var overlayAlpha by mutableStateOf(0.5f)
        private set

    /** Walkthrough overlay. */
    var guideVisible by mutableStateOf(false)

    /** Manual scan rotation offset (degrees, 0..360) for orienting before points exist. */
    var rotation by mutableStateOf(0.0)
        private set

    /** Seed transform from the archive scale note or a shared alignment (before any points). */
    private var seedTransform: Affine? by mutableStateOf(null)

    /** Archive map position, kept to anchor the synthetic scan-centre seed point. */
    private var archiveLat: Double? = null
    private var archiveLng: Double? = null

    private var nextId = 1

    /** The in-flight export, so a long download can be cancelled. */
    private var exportJob: Job? = null
    private var openJob: Job? = null

    /** Archive item id (NAID) of the open scan, if any. */
    var naId by mutableStateOf<String?>(null)
        private set

    val transform: Affine?
        get() = (fit as? FitResult.Success)?.transform

    /** Which side the next tap should go to. */
    val awaiting: Side
        get() = if (points.lastOrNull { !it.complete }?.pixelX == null) Side.IMAGE else Side.MAP

    /**
     * Rotation can be set by hand whenever a starting frame exists and not enough points
     * have been placed yet for a real fit.
     */
    val rotationEditable: Boolean
        get() = seedTransform != null && points.count { it.complete } < requiredPoints

    private val requiredPoints: Int
        get() = if (model == FitModel.SIMILARITY) GeoreferenceSolver.MIN_POINTS_SIMILARITY else GeoreferenceSolver.MIN_POINTS_AFFINE

    fun open(
        file: File,
        displayName: String,
        naId: String? = null,
        centerLat: Double? = null,
        centerLng: Double? = null,
        scaleNote: String? = null,
    ) {
        title = displayName
        sourceFile = file
        this.naId = naId
        sharedGeorefApplied = false
        // A share sent for the previous scan does not hide the offer for this one.
        shareState = ShareState.IDLE
        points.clear()
        nextId = 1
        zoomTouched = false
        fit = null
        exported = null
        archiveLat = centerLat
        archiveLng = centerLng
        // A previous scan's rotation must not bleed into this one; the seed transform (if
        // any) is rebuilt below for the new scan.
        rotation = 0.0
        // Rebuilt later from the scale note or from a shared alignment.
        seedTransform = null

        if (centerLat != null && centerLng != null) {
            // Centre the base map on the item's own location.
            mapLat = centerLat
            mapLng = centerLng
            mapZoom = 14
        }

        // The previous open, shared-alignment and export jobs are cancelled, so a slow decode,
        // lookup or export for the old file cannot write into the new session.
        exportJob?.cancel()
        openJob?.cancel()
        sharedGeorefJob?.cancel()
        openJob = scope.launch {
            busy = "Открываю снимок…"
            // Decode on the IO dispatcher, off the UI thread.
            val opened = withContext(Dispatchers.IO) { openScan(file) }
            val img = when (opened) {
                is ScanDecodeResult.Ok -> opened.image
                is ScanDecodeResult.TooLarge -> {
                    busy = null
                    status = "Снимок слишком большой для памяти (${opened.megapixels} Мпикс). " +
                        "Уменьшите его в редакторе и откройте снова."
                    return@launch
                }
                ScanDecodeResult.Unreadable -> {
                    busy = null
                    status = "Не удалось открыть файл — это не изображение или оно повреждено"
                    return@launch
                }
            }
            image = img

            // Built on the Default dispatcher because rasterizing is CPU work, not IO.
            preview = withContext(Dispatchers.Default) { loadImageBitmap(img) }

            // The archive position becomes a real point at the scan centre, flagged fromArchive. A
            // later shared alignment still treats the scan as untouched by the operator.
            if (centerLat != null && centerLng != null) {
                // The archive position only says where the frame is, not which way it turns,
                // so it anchors the centre of the scan.
                val centre = PointDraft(
                    id = nextId++,
                    pixelX = img.width / 2.0,
                    pixelY = img.height / 2.0,
                    lat = centerLat,
                    lng = centerLng,
                    fromArchive = true,
                )
                points.add(centre)

                // A "1:N" scale note seeds a north-up transform around that centre.
                val denominator = Footprint.parseScaleDenominator(scaleNote)
                val seeded = denominator?.let {
                    GeoreferenceSolver.seedFromFootprint(
                        img.width, img.height, centerLat, centerLng, Footprint.meters(it),
                    )
                }
                if (seeded != null) {
                    seedTransform = seeded
                    // This is marked exact with zero error, so the status reads it as a starting
                    // frame and not as a measured accuracy.
                    fit = FitResult.Success(seeded, emptyList(), 0.0, exactFit = true)
                    status = "Начальная привязка по масштабу ${scaleNote ?: ""} — " +
                        "север вверх, поворот придётся задать точками"
                } else {
                    status = "У снимка нет масштаба — расставьте точки вручную"
                }
            } else {
                status = "Свой снимок: найдите место на карте и поставьте пары точек — " +
                    "для жёсткой модели хватит двух"
            }

            // Default zoom range from the scan's native resolution, capped to 12..17.
            val t = transform
            val native = if (t != null) {
                RmapsWriter.nativeZoomFor(t, mapLat)
            } else {
                // Without a seed frame, 15 is used until points give a real fit.
                15
            }
            maxZoom = native.coerceIn(12, RmapsWriter.RMAPS_MAX_WEB_ZOOM)
            // The minimum sits four levels below the maximum but never below 8. Native 12 gives
            // 8..12; native 20 gives 17 then 13..17.
            minZoom = (maxZoom - 4).coerceAtLeast(8)
            busy = null
            // Look for a shared alignment in the background, once the scan is laid out.
            sharedGeorefJob = scope.launch { applySharedGeorefIfAny(img.width, img.height) }
        }
    }

    fun toggleOverlay() { overlayVisible = !overlayVisible }

    fun changeOverlayAlpha(value: Float) {
        // The lower bound of 0.05 keeps a visible overlay from becoming fully transparent.
        overlayAlpha = value.coerceIn(0.05f, 1f)
    }

    fun showGuide() { guideVisible = true }

    fun hideGuide() { guideVisible = false }

    fun close() {
        // Jobs are cancelled before the state is cleared, so none of them can set the image or fit
        // again afterwards.
        exportJob?.cancel()
        exportJob = null
        openJob?.cancel()
        openJob = null
        sharedGeorefJob?.cancel()
        sharedGeorefJob = null
        image = null
        preview = null
        sourceFile = null
        points.clear()
        fit = null
        exported = null
        busy = null
    }

    private fun activeDraft(): PointDraft {
        // The last unfinished pair is always reused, so image and map taps fill the same draft in
        // either order. A second tap on the same side overwrites the first.
        points.lastOrNull { !it.complete }?.let { return it }
        // Start a new pair.
        val fresh = PointDraft(id = nextId++)
        points.add(fresh)
        return fresh
    }

    /** Operator tapped the scan at [px],[py] (image pixels, origin top-left). */
    fun placeOnImage(px: Double, py: Double) {
        val draft = activeDraft()
        replace(draft.copy(pixelX = px, pixelY = py))
        refit()
    }

    /** Operator tapped the base map at [lat],[lng]. */
    fun placeOnMap(lat: Double, lng: Double) {
        val draft = activeDraft()
        replace(draft.copy(lat = lat, lng = lng))
        refit()
    }

    /** Moved an existing point by dragging its image-pixel position. */
    fun setImagePixel(id: Int, px: Double, py: Double) {
        // An unknown id changes nothing, but the fit is still recomputed.
        points.firstOrNull { it.id == id }?.let { replace(it.copy(pixelX = px, pixelY = py)) }
        refit()
    }

    /** Moved an existing point by dragging its map position. */
    fun setMapPoint(id: Int, lat: Double, lng: Double) {
        points.firstOrNull { it.id == id }?.let { replace(it.copy(lat = lat, lng = lng)) }
        refit()
    }

    private fun replace(updated: PointDraft) {
        val idx = points.indexOfFirst { it.id == updated.id }
        if (idx >= 0) points[idx] = updated
    }

    fun remove(id: Int) {
        points.removeAll { it.id == id }
        renumber()
        refit()
    }

    /**
     * After a removal the ids are rewritten to 1..n, so an id taken before the removal may now
     * name a different point.
     */
    private fun renumber() {
        points.indices.forEach { i ->
            if (points[i].id != i + 1) points[i] = points[i].copy(id = i + 1)
        }
        // Keeps new ids after the renumbered ones; an empty list restarts at 1.
        nextId = points.size + 1
    }

    fun clearPoints() {
        // The scan-centre point from the archive is restored, so the list is never left empty when
        // an archive position exists.
        points.clear()
        nextId = 1
        // Re-seed the scan centre from the archive, so clearing points still leaves the
        // scan somewhere on the map to drag from.
        val img = image
        val lat = archiveLat
        val lng = archiveLng
        if (img != null && lat != null && lng != null) {
            points.add(
                PointDraft(
                    id = nextId++, pixelX = img.width / 2.0, pixelY = img.height / 2.0, lat = lat, lng = lng,
                    fromArchive = true,
                ),
            )
        }
        // Clearing points returns to the orientation-only state, so drop back to the seed
        // frame with the current rotation rather than leaving a single-point fit.
        val seed = seedTransform
        fit = if (seed != null) {
            FitResult.Success(rotatedSeed(seed, rotation), emptyList(), 0.0, exactFit = true)
        } else {
            null
        }
        status = "Точки сброшены — осталась начальная рамка из архива"
    }

    fun chooseModel(value: FitModel) {
        model = value
        refit()
    }

    fun setZoomRange(min: Int, max: Int) {
        zoomTouched = true
        minZoom = min.coerceIn(6, RmapsWriter.RMAPS_MAX_WEB_ZOOM)
        // The maximum is clamped to at least the new minimum. setZoomRange(14, 10) gives 14..14.
        maxZoom = max.coerceIn(minZoom, RmapsWriter.RMAPS_MAX_WEB_ZOOM)
    }

    /** Once the scan is placed there is a better basis for the zoom range than the guess. */
    private fun retuneZoomRange() {
        if (zoomTouched) return
        val t = transform ?: return
        val native = RmapsWriter.nativeZoomFor(t, mapLat)
        maxZoom = native.coerceIn(12, RmapsWriter.RMAPS_MAX_WEB_ZOOM)
        minZoom = (maxZoom - 4).coerceAtLeast(8)
    }

    private fun refit() {
        val controls = points.mapNotNull { it.toControlPoint() }
        // Only drafts that convert to a ControlPoint count toward requiredPoints.
        if (controls.size < requiredPoints) {
            // Not enough points for the chosen model: keep showing the seed frame, with the
            // current rotation applied, so the panel stays informative.
            val seed = seedTransform
            fit = if (seed != null) {
                FitResult.Success(rotatedSeed(seed, rotation), emptyList(), 0.0, exactFit = true)
            } else {
                null
            }
            status = if (fit != null) {
                "Нужно точек: $requiredPoints, " +
                    "поставлено ${controls.size} — пока показана рамка из архива"
            } else {
                "Нужно точек: $requiredPoints, поставлено ${controls.size}"
            }
            return
        }

        val result = when (model) {
            FitModel.SIMILARITY -> GeoreferenceSolver.solveSimilarity(controls)
            FitModel.AFFINE -> GeoreferenceSolver.solveAffine(controls)
        }
        fit = result
        // Now that the scan is placed, the zoom range can follow its footprint.
        retuneZoomRange()

        status = when (result) {
            is FitResult.Success -> buildString {
                append("Привязано по ${controls.size} точкам")
                if (result.exactFit) {
                    // With exactly as many points as the model needs the residual is zero by
                    // construction, so it says nothing about accuracy.
                    append(" · ошибка 0 по построению — точек ровно столько, сколько нужно")
                } else {
                    append(" · средняя ошибка ${"%.0f".format(result.rmseMeters)} м")
                }
                crampedWarning(controls)?.let { append(" · $it") }
            }
            is FitResult.Failure -> when (result.reason) {
                FitResult.Failure.Reason.TOO_FEW_POINTS -> "Мало точек"
                FitResult.Failure.Reason.DEGENERATE ->
                    "Точки лежат почти на одной линии — поставьте одну в стороне, иначе кадр уедет"
            }
        }
    }

    /**
     * Points bunched close together leave the scale and rotation poorly constrained, so a
     * small placement error grows large at the far edge. Warns when they span less than a
     * quarter of the frame diagonal.
     */
    private fun crampedWarning(controls: List<ControlPoint>): String? {
        val img = image ?: return null
        var widest = 0.0
        for (i in controls.indices) {
            for (j in i + 1 until controls.size) {
                val d = hypot(controls[i].pixelX - controls[j].pixelX, controls[i].pixelY - controls[j].pixelY)
                if (d > widest) widest = d
            }
        }
        val diagonal = hypot(img.width.toDouble(), img.height.toDouble())
        // Guards an image with zero width and height from a division by zero.
        if (diagonal <= 0.0) return null
        // This is the widest pair distance over the frame diagonal. In a 4000×3000 scan the
        // diagonal is 5000, so a widest pair of 1000 px is 0.2, shown as 20% and warned about.
        val spread = widest / diagonal
        return if (spread < 0.25) {
            "точки слишком близко друг к другу (${(spread * 100).toInt()}% кадра) — " +
                "разнесите их по углам, иначе масштаб будет неточным"
        } else {
            null
        }
    }

    // -- Base map navigation --

    /** Tile coordinates of the current viewport centre at the current zoom. */
    fun viewportTiles(): Pair<Double, Double> = TileSource.toTileXY(mapLat, mapLng, mapZoom)

    fun panMap(deltaTileX: Double, deltaTileY: Double) {
        val (tx, ty) = viewportTiles()
        val (lat, lng) = TileSource.fromTileXY(tx + deltaTileX, ty + deltaTileY, mapZoom)
        // Latitude is held within ±85°, near the limit of Web Mercator tiles.
        mapLat = lat.coerceIn(-85.0, 85.0)
        mapLng = lng
    }

    fun zoomMap(delta: Int) {
        mapZoom = (mapZoom + delta).coerceIn(3, basemap.maxZoom)
    }

    fun zoomMapAt(delta: Int, anchorLat: Double, anchorLng: Double, offsetTilesX: Double, offsetTilesY: Double) {
        val newZoom = (mapZoom + delta).coerceIn(3, basemap.maxZoom)
        // When the clamp leaves the zoom unchanged, the centre is left alone instead of being
        // shifted toward the cursor.
        if (newZoom == mapZoom) return
        mapZoom = newZoom
        // Keep the geographic point under the cursor anchored at the same screen offset.
        val (tx, ty) = TileSource.toTileXY(anchorLat, anchorLng, newZoom)
        // The new centre is the anchor's tile position minus its screen offset in tiles, so the
        // anchor keeps the same offset from the centre.
        val (lat, lng) = TileSource.fromTileXY(tx - offsetTilesX, ty - offsetTilesY, newZoom)
        mapLat = lat.coerceIn(-85.0, 85.0)
        mapLng = lng
    }

    fun toggleLabels() {
        showLabels = !showLabels
    }

    fun chooseBasemap(value: Basemap) {
        basemap = value
        // The new basemap may not serve the current zoom.
        if (mapZoom > value.maxZoom) mapZoom = value.maxZoom
    }

    fun centerMapOn(lat: Double, lng: Double) {
        mapLat = lat
        mapLng = lng
    }

    /** Rotate the loaded scan by [degrees] to orient it before placing points. */
    fun rotateBy(degrees: Double) = applyRotation(rotation + degrees)

    /**
     * Set the scan rotation to absolute [degrees] and show the seed frame turned by it.
     * Only while [rotationEditable].
     */
    fun applyRotation(degrees: Double) {
        val seed = seedTransform ?: return
        // Once the model has enough complete points, the solved fit owns the rotation and manual
        // turns are ignored.
        if (!rotationEditable) return
        // Kotlin's % keeps the sign of the dividend, so 360 is added before the second modulo. For
        // example, -30 becomes (-30 + 360) % 360 = 330.
        rotation = (degrees % 360 + 360) % 360
        fit = FitResult.Success(rotatedSeed(seed, rotation), emptyList(), 0.0, exactFit = true)
        status = "Разворот ${"%.1f".format(rotation)}° — крутите, пока кадр не ляжет по местности"
    }

    private var sharedGeorefJob: Job? = null

    /**
     * Apply an alignment someone else already made for this archive item, if there is one.
     * It seeds the fit so it renders immediately, and the operator can either accept it or
     * move points to correct it.
     */
    internal suspend fun applySharedGeorefIfAny(width: Int, height: Int) {
        // Returns quietly when there is no item id, no client or no stored record.
        val id = naId ?: return
        val client = shareClient ?: return
        val shared = client.fetch(id) ?: return

        // Rejected before dividing, so a zero size from the record never becomes an infinite or
        // NaN factor.
        if (shared.imageWidth <= 0 || shared.imageHeight <= 0) return
        // The operator placed their own points in the meantime: their work outranks a
        // colleague's, so apply nothing rather than throw their points away.
        if (points.any { it.complete && !it.fromArchive }) return

        // The alignment was solved at the resolution of the shared scan; scale it to this file.
        val sx = width.toDouble() / shared.imageWidth
        val sy = height.toDouble() / shared.imageHeight
        if (sx <= 0.0 || sy <= 0.0) return
        // A differently cropped scan cannot be fixed with one resolution factor.
        if (abs(sx / sy - 1.0) > 0.02) return

        val t = shared.transform
        // Coefficients that multiply x are divided by sx and those that multiply y by sy, so pixel
        // x in this file lands where x / sx landed in the shared scan. With a shared width of 2000
        // and this width of 4000, sx = 2 and pixel 4000 here maps like pixel 2000 there. The
        // offsets c and f stay because pixel (0,0) is the same corner in both files.
        val adapted = Affine(t.a / sx, t.b / sy, t.c, t.d / sx, t.e / sy, t.f)
        seedTransform = adapted
        val recorded = shared.rmseMeters
        // The recorded error is reused when present. Setting sharedGeorefApplied hides the offer
        // to share it back.
        fit = FitResult.Success(adapted, emptyList(), recorded ?: 0.0, exactFit = false)
        sharedGeorefApplied = true
        status = "Привязка уже сделана другим человеком и проверена нами. Можно сразу " +
            "собирать карту — или подвинуть точки, если видите неточность."
    }

    var sharedGeorefApplied by mutableStateOf(false)
        private set

    /** Progress of sharing the operator's alignment for the next person to inherit. */
    enum class ShareState { IDLE, SENDING, SENT }

    var shareState by mutableStateOf(ShareState.IDLE)
        private set

    /** Why the last share failed, shown to the operator instead of a generic error. */
    var shareError by mutableStateOf("")
        private set

    /** Offer to share only when there is something usable and we have not just shared. */
    val shareOffered: Boolean
        get() = naId != null && shareClient != null && !sharedGeorefApplied &&
            shareState != ShareState.SENT && transform != null &&
            points.count { it.complete } >= MIN_SHARE_POINTS

    fun shareGeoref() {
        val id = naId ?: return
        val client = shareClient ?: return
        val key = shareKey.takeIf { it.isNotBlank() } ?: return
        val deviceId = shareDeviceId.takeIf { it.isNotBlank() } ?: return
        val t = transform ?: return
        val img = image ?: return
        // Repeated taps during a send do not submit twice.
        if (shareState == ShareState.SENDING) return
        scope.launch {
            shareState = ShareState.SENDING
            shareError = ""
            val rmse = (fit as? FitResult.Success)?.rmseMeters
            val pointCount = points.count { it.complete }
            val outcome = client.submit(
                naId = id,
                key = key,
                deviceId = deviceId,
                transform = t,
                imageWidth = img.width,
                imageHeight = img.height,
                rmseMeters = rmse,
                points = pointCount,
                authorNickname = shareAuthorNickname,
            )
            if (outcome.isSuccess) {
                shareState = ShareState.SENT
            } else {
                shareState = ShareState.IDLE
                // A blank or missing exception message falls back to a generic text.
                shareError = outcome.exceptionOrNull()?.message
                    ?.takeIf { it.isNotBlank() } ?: "Не удалось отправить привязку"
            }
        }
    }

    private fun rotatedSeed(seed: Affine, degrees: Double): Affine {
        val img = image ?: return seed
        val cx = img.width / 2.0
        val cy = img.height / 2.0
        // Pivot about the scan centre, mapped through the seed transform.
        val (cxGeo, cyGeo) = seed.apply(cx, cy)
        return seed.rotatedAround(cxGeo, cyGeo, degrees)
    }

    /** The fewest complete points for an alignment worth sharing. */
    private val MIN_SHARE_POINTS = 3

    /** Sharing endpoint and credentials, set by the app shell. */
    var shareClient: GeorefShareClient? = null
    var shareKey: String = ""
    var shareDeviceId: String = ""

    /** The author name sent with a shared alignment, when the operator opted to be credited. */
    var shareAuthorNickname: String? = null

    /** Operator's manual zoom range wins over the auto-tune until another scan is opened. */
    private var zoomTouched = false

    /** A place typed by the operator to jump the map to (see [PlaceJump]). */
    var placeQuery by mutableStateOf("")

    fun changePlaceQuery(value: String) {
        placeQuery = value
    }

    /** Move the map to the place named in [raw]. */
    fun goToPlace(raw: String = placeQuery) {
        // A query of only spaces is ignored.
        val query = raw.trim()
        if (query.isEmpty()) return
        val target = PlaceJump.resolve(query, mapZoom)
        if (target == null) {
            status = "Не нашёл «$query». Попробуйте область или город, либо вставьте координаты."
            return
        }
        mapLat = target.lat
        mapLng = target.lng
        // Never step past what the current basemap serves.
        mapZoom = target.zoom.coerceAtMost(basemap.maxZoom)
        status = "Карта: ${target.label}"
    }

    /** Rough tile count for the current frame and zoom range, shown before building. */
    fun estimatedTiles(): Long {
        val t = transform ?: return 0
        val img = image ?: return 0
        return RmapsWriter.estimateTiles(
            RmapsWriter.boundsOf(t, img.width, img.height),
            minZoom, maxZoom,
        )
    }

    /** Build and write the .rmaps map to [target]. */
    fun export(target: File) {
        val t = transform
        val img = image
        if (t == null || img == null) {
            status = "Сначала расставьте точки"
            return
        }
        // A second export request is ignored while one is still running.
        if (exportJob?.isActive == true) return

        val estimate = estimatedTiles()
        // Exports over 200,000 tiles are refused before any work starts.
        if (estimate > RmapsWriter.MAX_TILES) {
            status = "Слишком много тайлов ($estimate): привязка растянула кадр на пол-страны. " +
                "Проверьте точки или уменьшите детализацию."
            return
        }

        exportJob = scope.launch {
            exported = null
            busy = "Готовлю карту…"
            // Report progress only when the whole percentage changes.
            var lastPct = -1
            try {
                val result = RmapsWriter.write(img, t, target, minZoom, maxZoom) { done, total ->
                    val pct = if (total > 0) (done * 100 / total).toInt() else 0
                    if (pct != lastPct) {
                        lastPct = pct
                        // lastPct limits these launches to at most 101 per export, one per whole
                        // percent.
                        scope.launch { reportExportProgress(pct, done, total) }
                    }
                }
                exported = result.file
                status = "Готово: ${result.tiles} тайлов, " +
                    "${"%.1f".format(result.bytes / 1024.0 / 1024.0)} МБ"
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported as a build failure and the job
                // ends as cancelled. The finally block still clears busy.
                throw e
            } catch (e: Exception) {
                status = "Не удалось собрать карту: ${e.message.orEmpty().take(120)}"
            } finally {
                busy = null
            }
        }
    }

    /** Abort an in-flight export. */
    fun cancelExport() {
        exportJob?.cancel()
        // busy is cleared here at once, without waiting for the cancelled job's finally block.
        busy = null
        status = "Сборка карты остановлена"
    }

    enum class Side { IMAGE, MAP }
}
