package com.norrelix.tools.naraapp.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.setValue
import com.norrelix.tools.naraapp.BuildInfo
import com.norrelix.tools.naraapp.catalog.CatalogClient
import com.norrelix.tools.naraapp.catalog.CatalogRow
import com.norrelix.tools.naraapp.config.AppPaths
import com.norrelix.tools.naraapp.config.AppSettings
import com.norrelix.tools.naraapp.config.AppStore
import com.norrelix.tools.naraapp.config.StoredLicense
import com.norrelix.tools.naraapp.download.DownloadClient
import com.norrelix.tools.naraapp.download.DownloadOutcome
import com.norrelix.tools.naraapp.georef.GeorefShareClient
import com.norrelix.tools.naraapp.georef.GeorefState
import com.norrelix.tools.naraapp.license.DeviceId
import com.norrelix.tools.naraapp.license.LicenseClient
import com.norrelix.tools.naraapp.license.LicenseState
import com.norrelix.tools.naraapp.update.AvailableUpdate
import com.norrelix.tools.naraapp.update.UpdateClient
import com.norrelix.tools.naracore.map.Basemap
import com.norrelix.tools.naracore.map.PlaceJump
import com.norrelix.tools.naracore.map.TileSource
import com.norrelix.tools.naracore.search.MapSearchFilters
import com.norrelix.tools.naracore.search.SearchHit
import com.norrelix.tools.naracore.ui.ThumbnailLoader
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Search shows at most [SEARCH_LIMIT] rows in the result list. */
const val SEARCH_LIMIT = 400

/** Lowest zoom the browse map allows. */
const val MAP_MIN_ZOOM = 4

/**
 * The whole application state: settings, activation, the (offline-capable) catalog, the
 * search, the downloads, the geo-referencing studio and the status line.
 */
class AppState(private val scope: CoroutineScope) {

    // ---- configuration ----
    var settings: AppSettings by mutableStateOf(AppSettings()); private set
    var license: StoredLicense by mutableStateOf(StoredLicense()); private set
    var licenseState: LicenseState by mutableStateOf(LicenseState.Missing); private set
    var deviceId: String by mutableStateOf(""); private set

    // ---- catalog + search ----
    var catalog: List<CatalogRow> by mutableStateOf(emptyList()); internal set
    var catalogUpdatedAt: String by mutableStateOf(""); internal set
    var query: String by mutableStateOf(""); private set
    var filters: MapSearchFilters by mutableStateOf(MapSearchFilters()); private set
    var results: List<SearchHit<CatalogRow>> by mutableStateOf(emptyList()); internal set

    /** naId of the focused record. */
    var focused: String? by mutableStateOf(null); internal set

    /**
     * Any newly assigned list notifies readers, even when its contents equal the previous one,
     * because equality here is by reference only.
     */
    var mapRows: List<CatalogRow> by mutableStateOf(emptyList(), referentialEqualityPolicy())
        internal set

    var mapRowsVersion: Int by mutableStateOf(0); internal set

    // ---- the map browsing view ----
    /** Which map representation fills the centre of the window. */
    var view: BrowseView by mutableStateOf(BrowseView.GRID); private set
    /** The viewport center the user panned/zoomed to. */
    var mapLat: Double by mutableStateOf(54.0); private set
    var mapLng: Double by mutableStateOf(30.0); private set
    var mapZoom: Int by mutableStateOf(6); private set
    var basemap: Basemap by mutableStateOf(Basemap.SATELLITE); private set
    var mapLabels: Boolean by mutableStateOf(true); private set
    /** Bumped to ask the map view to fit its data. */
    var mapFitRequest: Int by mutableStateOf(0); internal set
    /** Rows of the open same-place stack; empty when closed. */
    var stack: List<CatalogRow> by mutableStateOf(emptyList()); private set

    private var searchJob: Job? = null

    // ---- downloads ----
    val downloads = mutableStateListOf<DownloadRow>()

    // ---- geo-referencing ----
    var georef: GeorefState? by mutableStateOf(null); private set

    // ---- chrome ----
    var busy: String? by mutableStateOf(null); internal set
    var status: String by mutableStateOf(""); internal set
    var keyInput: String by mutableStateOf("")
    var matchCount: Int by mutableStateOf(0); internal set
    var catalogState: CatalogState by mutableStateOf(CatalogState.LOADING); internal set
    var catalogFailure: String by mutableStateOf(""); internal set

    /** A newer build found by the background update check, if any. */
    var update: AvailableUpdate? by mutableStateOf(null)
        private set

    fun dismissUpdate() {
        update = null
    }

    // ---- derived ----
    val licensed: Boolean
        get() = licenseState is LicenseState.Active ||
            (offlineWithStoredKey && licenseState !is LicenseState.Checking)

    /**
     * A stored key counts only when it is non-blank and carries a positive activation time. A
     * default StoredLicense therefore never qualifies.
     */
    private val offlineWithStoredKey: Boolean
        get() = licenseState is LicenseState.Offline && license.key.isNotBlank() &&
            license.activatedAt > 0

    /** True when running on a stored key without a fresh server confirmation. */
    val workingOffline: Boolean
        get() = offlineWithStoredKey

    /** The nickname the open key is assigned to, for the status read-out. */
    val licenseOwner: String?
        get() = LicenseClient.ownerHandle(license.userNickname)

    // ---- boot ----

    fun start() {
        // Point the shared caches at the per-OS app dir before anything reads them.
        ThumbnailLoader.cacheDir = AppPaths.thumbCache
        ThumbnailLoader.targetWidth = 720
        TileSource.cacheDir = File(AppPaths.appDir, "map-tiles").apply { mkdirs() }

        settings = AppStore.loadSettings()
        license = AppStore.loadLicense()
        deviceId = DeviceId.current(AppPaths.deviceFile)
        // Building the HTTP clients can throw; report the failure to the user instead of
        // letting it escape start().
        try {
            rebuildClients()
        } catch (e: Throwable) {
            // The detail is the exception message cut to 120 characters. When that message is
            // blank, the exception's class name is used, or an empty string if the class has no
            // name.
            val detail = (e.message ?: "").take(120).ifBlank { e::class.simpleName ?: "" }
            licenseState = LicenseState.Offline(
                "Не удалось подготовить сетевые соединения: $detail. " +
                    "Проверьте антивирус или VPN и запустите приложение ещё раз.",
            )
            // Returning here keeps the coroutine below from touching catalogClient, which would
            // still be uninitialised and would throw.
            return
        }
        // Paint the cached catalog first, then re-check a stored key, refresh the catalog and
        // look for a newer build.
        scope.launch {
            // The cached rows are shown before any network call, so the window is not empty while
            // the server is slow or unreachable.
            catalogClient.loadCached()?.let { cached ->
                catalog = cached.rows
                catalogUpdatedAt = cached.generatedAt
                runSearch(immediate = true)
            }
            // The key re-check and the catalog refresh run one after the other in this coroutine.
            // refreshCatalog starts its own job, so the update check does not wait for the
            // catalog.
            if (license.key.isNotBlank()) checkLicense(license.key)
            // When the cache already supplied rows, the refresh is silent.
            refreshCatalog(silent = catalog.isNotEmpty())
            update = UpdateClient(settings.serverUrl).check(BuildInfo.VERSION)
        }
    }

    /**
     * These are assigned only in rebuildClients. Reading one before start() has built them throws.
     */
    internal lateinit var catalogClient: CatalogClient
    private lateinit var licenseClient: LicenseClient
    private lateinit var downloadClient: DownloadClient

    private fun rebuildClients() {
        catalogClient = CatalogClient(settings.serverUrl, AppPaths.catalogCache)
        licenseClient = LicenseClient(settings.serverUrl)
        downloadClient = DownloadClient(settings.serverUrl)
    }

    // ---- settings actions ----

    fun updateServer(url: String) {
        // A blank URL falls back to the default server. Clients are rebuilt so later requests use
        // the new address. A studio that is already open keeps the share client it was given.
        settings = settings.copy(serverUrl = url.trim().ifEmpty { AppSettings.DEFAULT_SERVER })
        AppStore.saveSettings(settings)
        rebuildClients()
        status = "Сервер: ${settings.serverUrl}"
    }

    fun updateDownloadDir(path: String) {
        settings = settings.copy(downloadDir = path.trim())
        AppStore.saveSettings(settings)
    }

    /** The resolved download folder for the current settings. */
    fun downloadDir(): File = AppStore.downloadDir(settings)

    /** Picking "keep as JPEG" turns the conversion ON; picking TIF turns it off. */
    fun updateSaveAsJpeg(value: Boolean) {
        settings = settings.copy(saveAsJpeg = value)
        AppStore.saveSettings(settings)
    }

    // ---- activation ----

    fun activate(rawKey: String = keyInput) {
        val key = rawKey.trim()
        if (key.isEmpty()) return
        scope.launch {
            // While the state is Checking, licensed is false, so downloads are refused until the
            // server answers.
            licenseState = LicenseState.Checking
            val state = licenseClient.activate(key, deviceId)
            licenseState = state
            if (state is LicenseState.Active) {
                // The stored licence is replaced as a whole and its activation time reset to now.
                // A non-Active answer leaves the previously stored licence untouched.
                license = StoredLicense(
                    key = key, keyPrefix = state.keyPrefix,
                    activatedAt = System.currentTimeMillis(),
                    userNickname = state.userNickname.orEmpty(),
                )
                AppStore.saveLicense(license)
                keyInput = ""
                status =
                    if (state.firstActivation) withOwner("Ключ активирован", state)
                    else withOwner("Ключ подтверждён", state)
                // A fetch is made here only when nothing was loaded yet, such as on a first
                // activation with no cache.
                if (catalog.isEmpty()) refreshCatalog(silent = false)
            }
        }
    }

    /**
     * Move this licence to this computer, with either the key typed into the field or the key
     * already stored on this machine.
     */
    fun transferHere(rawKey: String = keyInput.ifBlank { license.key }) {
        // With the field blank, the default falls back to the key already stored on this machine.
        val key = rawKey.trim()
        if (key.isEmpty()) return
        scope.launch {
            licenseState = LicenseState.Checking
            val state = licenseClient.transfer(key, deviceId)
            licenseState = state
            if (state is LicenseState.Active) {
                license = StoredLicense(
                    key = key, keyPrefix = state.keyPrefix,
                    activatedAt = System.currentTimeMillis(),
                    userNickname = state.userNickname.orEmpty(),
                )
                AppStore.saveLicense(license)
                keyInput = ""
                status = withOwner("Ключ перенесён на этот компьютер", state)
                if (catalog.isEmpty()) refreshCatalog(silent = false)
            }
        }
    }

    /** Appends the key's owner to a status line, when the server names one. */
    private fun withOwner(base: String, state: LicenseState.Active): String {
        val owner = LicenseClient.ownerHandle(state.userNickname)
        return if (owner != null) "$base · лицензия для $owner" else base
    }

    /**
     * Re-check the stored key with the server and keep the stored licence details in step with
     * the answer.
     */
    private suspend fun checkLicense(key: String) {
        licenseState = LicenseState.Checking
        val state = licenseClient.activate(key, deviceId)
        licenseState = state
        if (state is LicenseState.Active) {
            // The original activation time is kept. Only the prefix and nickname follow the
            // server's answer.
            val refreshed = license.copy(keyPrefix = state.keyPrefix, userNickname = state.userNickname.orEmpty())
            // Settings are written only when something actually changed, so a routine re-check
            // does not rewrite the stored file.
            if (refreshed != license) {
                license = refreshed
                AppStore.saveLicense(license)
            }
        }
    }

    /** Removes the key from this device. The binding stays on the server until transferred. */
    fun signOut() {
        // Only local data is cleared. No request is sent to the server.
        AppStore.clearLicense()
        license = StoredLicense()
        licenseState = LicenseState.Missing
        status = "Ключ убран с этого компьютера. На сервере он остаётся привязанным."
    }

    // ---- catalog ----

    fun refreshCatalog(silent: Boolean = false) {
        scope.launch { refreshCatalogRun(silent) }
    }

    // ---- search & filters ----

    fun onQueryChange(value: String) {
        query = value
        runSearch(refit = true)
    }

    fun onFiltersChange(value: MapSearchFilters) {
        filters = value
        runSearch(refit = true)
    }

    fun resetFilters() {
        filters = MapSearchFilters()
        runSearch(immediate = true, refit = true)
    }

    fun focus(naId: String) {
        focused = naId
    }

    fun focusedRow(): CatalogRow? = focused?.let { id -> catalog.firstOrNull { it.naId == id } }

    /** Thumbnail URL for a card. */
    fun thumbUrl(row: CatalogRow): String? = catalogClient.thumbUrl(row)

    // ---- map viewport ----

    internal fun runSearch(immediate: Boolean = false, refit: Boolean = false) {
        // The previous search is cancelled, so only the latest query or filter set can publish
        // results.
        searchJob?.cancel()
        searchJob = scope.launch { runSearchRun(immediate, refit) }
    }

    fun showView(value: BrowseView) {
        // Re-selecting the current view does nothing, so it never triggers an extra fit.
        if (view == value) return
        view = value
        // Entering the map should frame what is on screen.
        if (value == BrowseView.MAP) mapFitRequest++
    }

    fun requestMapFit() {
        mapFitRequest++
    }

    /** Record the viewport after a pan/zoom settles. */
    fun setMapViewport(lat: Double, lng: Double, zoom: Int) {
        // Latitude is held within ±85°, near the Web Mercator limit. Longitude is stored as given.
        // coerceIn requires basemap.maxZoom to be at least 4.
        mapLat = lat.coerceIn(-85.0, 85.0)
        mapLng = lng
        mapZoom = zoom.coerceIn(MAP_MIN_ZOOM, basemap.maxZoom)
    }

    /** The viewport centre in tile coordinates at the current zoom. */
    fun viewportTiles(): Pair<Double, Double> = TileSource.toTileXY(mapLat, mapLng, mapZoom)

    /** Shift the viewport by whole/fractional tiles — the keyboard-arrow nudge. */
    fun panMap(deltaTileX: Double, deltaTileY: Double) {
        val (tx, ty) = viewportTiles()
        // The shift happens in tile space, so one nudge covers the same screen distance at every
        // zoom. At zoom 6 one tile spans 360/64 = 5.625° of longitude.
        val (lat, lng) = TileSource.fromTileXY(tx + deltaTileX, ty + deltaTileY, mapZoom)
        mapLat = lat.coerceIn(-85.0, 85.0)
        mapLng = lng
    }

    fun zoomMap(delta: Int) {
        mapZoom = (mapZoom + delta).coerceIn(MAP_MIN_ZOOM, basemap.maxZoom)
    }

    /**
     * Zoom one level while keeping the spot under the cursor pinned in place. Without this the
     * map always zooms around its centre, so a cursor parked over one label drifts off it.
     * [offsetTilesX]/[offsetTilesY] is the cursor's position relative to the current viewport
     * centre, in tiles (positive = east / south of centre).
     */
    fun zoomMapAt(delta: Int, anchorLat: Double, anchorLng: Double, offsetTilesX: Double, offsetTilesY: Double) {
        val newZoom = (mapZoom + delta).coerceIn(MAP_MIN_ZOOM, basemap.maxZoom)
        // When clamping leaves the zoom unchanged, the centre stays put as well.
        if (newZoom == mapZoom) return
        mapZoom = newZoom
        // The anchor keeps its on-screen offset, so the centre must move by that offset, not to
        // it. Convert the anchor to tile coordinates at the new zoom, then back.
        val (ax, ay) = TileSource.toTileXY(anchorLat, anchorLng, newZoom)
        // Example: the anchor lands at tile x 40.0 at the new zoom, and the cursor sits 1.5 tiles
        // east of centre. The new centre x is then 38.5.
        val (lat, lng) = TileSource.fromTileXY(ax - offsetTilesX, ay - offsetTilesY, newZoom)
        mapLat = lat.coerceIn(-85.0, 85.0)
        mapLng = lng
    }

    fun chooseBasemap(value: Basemap) {
        basemap = value
        // Only the upper bound is applied here. The current zoom is lowered when the new basemap
        // cannot reach it.
        mapZoom = mapZoom.coerceAtMost(value.maxZoom)
    }

    fun toggleMapLabels() {
        mapLabels = !mapLabels
    }

    // ---- place search ----

    var placeQuery: String by mutableStateOf(""); private set

    fun changePlaceQuery(value: String) {
        placeQuery = value
    }

    /**
     * Resolve the typed place and move the viewport there. Unresolvable input leaves the
     * viewport untouched and says so in the status line.
     */
    fun goToPlace(raw: String = placeQuery) {
        val query = raw.trim()
        if (query.isEmpty()) return
        val target = PlaceJump.resolve(query, mapZoom)
        if (target == null) {
            status = "Не нашёл «$query». Попробуйте область или город, либо вставьте координаты."
            return
        }
        // The jump goes through setMapViewport, so the same latitude and zoom clamps apply.
        setMapViewport(target.lat, target.lng, target.zoom)
        status = "Карта: ${target.label}"
    }

    fun openStack(rows: List<CatalogRow>) {
        stack = rows
    }

    fun closeStack() {
        if (stack.isNotEmpty()) stack = emptyList()
    }

    // ---- downloads ----

    fun download(row: CatalogRow) {
        if (!licensed) {
            status = "Сначала введите ключ"; return
        }
        // A row still in progress blocks a second request. A finished or failed row for the same
        // record is dropped and queued again at the top.
        if (downloads.any { it.naId == row.naId && !it.done && !it.failed }) return
        downloads.removeAll { it.naId == row.naId }
        downloads.add(0, DownloadRow(row.naId, row.displayName))
        scope.launch {
            // Row progress updates are throttled to whole percents.
            var lastTick = -1
            val outcome = downloadClient.download(
                row, license.key, deviceId, downloadDir(),
                convertToJpeg = settings.saveAsJpeg,
            ) { read, total ->
                // Without a Content-Length the fraction is unknown: progress then ticks every
                // 256 KiB and the label shows the megabytes read.
                val known = total > 0L
                // Example: 3 MiB read of 12 MiB gives 0.25, shown as "25%". With no length, 1 MiB
                // read gives tick 4 and the bar stays at 0.
                val fraction = if (known) (read.toFloat() / total).coerceIn(0f, 1f) else 0f
                val tick = if (known) (fraction * 100).toInt() else (read / (256 * 1024)).toInt()
                if (tick != lastTick) {
                    lastTick = tick
                    // Each update is posted through the scope rather than written to the list from
                    // inside the progress callback.
                    scope.launch { updateDownloadProgress(row, known, tick, read, fraction) }
                }
            }
            when (outcome) {
                is DownloadOutcome.Saved -> updateRow(row.naId) {
                    it.copy(progress = 1f, status = "готово", done = true, file = outcome.file)
                }
                is DownloadOutcome.AlreadyThere -> updateRow(row.naId) {
                    it.copy(progress = 1f, status = "уже скачан", done = true, file = outcome.file)
                }
                is DownloadOutcome.Failed -> updateRow(row.naId) {
                    // A failure keeps the last progress value and replaces the label with the
                    // server's message.
                    it.copy(status = outcome.message, failed = true)
                }
            }
        }
    }

    fun clearFinishedDownloads() {
        // Rows still downloading are kept.
        downloads.removeAll { it.done || it.failed }
    }

    internal fun updateRow(naId: String, transform: (DownloadRow) -> DownloadRow) {
        val index = downloads.indexOfFirst { it.naId == naId }
        // Only the first row with this naId is updated. A row removed in the meantime is silently
        // skipped.
        if (index >= 0) downloads[index] = transform(downloads[index])
    }

    // ---- geo-referencing ----

    /** The file already fetched for a row, if it still exists. */
    fun downloadedFile(naId: String): File? =
        downloads.firstOrNull { it.naId == naId && it.done }?.file?.takeIf { it.exists() }

    fun downloadRow(naId: String): DownloadRow? = downloads.firstOrNull { it.naId == naId }

    /**
     * Open the studio for one record. A record with a downloaded file opens directly; otherwise
     * the scan is fetched first.
     */
    fun startGeoreference(row: CatalogRow) {
        // A file already on disk opens without a licence check. Only a fresh fetch requires a key.
        downloadedFile(row.naId)?.let {
            openGeoref(row, it)
            return
        }
        if (!licensed) {
            status = "Сначала введите ключ"; return
        }
        scope.launch {
            // This fetch shows the busy banner instead of a row in the downloads list.
            busy = "Скачиваю снимок для привязки…"
            val outcome = downloadClient.download(
                row, license.key, deviceId, downloadDir(),
                convertToJpeg = settings.saveAsJpeg,
            )
            busy = null
            when (outcome) {
                is DownloadOutcome.Saved -> openGeoref(row, outcome.file)
                is DownloadOutcome.AlreadyThere -> openGeoref(row, outcome.file)
                is DownloadOutcome.Failed -> status = outcome.message
            }
        }
    }

    private fun openGeoref(row: CatalogRow, file: File) {
        val state = newGeorefState()
        // Wire the contribution backend.
        state.shareClient = GeorefShareClient(settings.serverUrl)
        state.shareKey = license.key
        state.shareDeviceId = deviceId
        // A nickname that is blank or contains '@' is not passed as the author name.
        state.shareAuthorNickname = license.userNickname.takeIf { it.isNotBlank() && !it.contains('@') }
        state.open(
            file,
            row.displayName,
            row.naId,
            row.latitude,
            row.longitude,
            // Pass the scale only when the record has one.
            row.scale.takeIf { it.isNotBlank() },
        )
        georef = state
    }

    fun openCustomScan() {
        val dialog = FileDialog(null as Frame?, "Выберите снимок или карту", FileDialog.LOAD)
        dialog.filenameFilter = FilenameFilter { _, name ->
            name.substringAfterLast('.').lowercase(Locale.ROOT) in
                setOf("jpg", "jpeg", "png", "webp", "tif", "tiff", "bmp")
        }
        // The file dialog blocks until the user closes it. Cancelling leaves files empty, and the
        // next line returns.
        dialog.isVisible = true
        val file = dialog.files.firstOrNull() ?: return
        val state = newGeorefState()
        // A custom scan opens with a name only: no record id, coordinates or share backend.
        state.open(file, file.name)
        georef = state
    }

    /**
     * Build a fresh studio, opening the first-use guide the first time geo-referencing is
     * reached. Shown once; the flag is saved in the settings.
     */
    private fun newGeorefState(): GeorefState = GeorefState(scope).also { g ->
        if (!settings.georefGuideSeen) {
            // The flag is saved as soon as the guide is requested, so it is not shown again even
            // if the studio is closed at once.
            g.showGuide()
            settings = settings.copy(georefGuideSeen = true)
            AppStore.saveSettings(settings)
        }
    }

    fun closeGeoreference() {
        // The open studio is closed before it is dropped.
        georef?.close()
        georef = null
    }

}
