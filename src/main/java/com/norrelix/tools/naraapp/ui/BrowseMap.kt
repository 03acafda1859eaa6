/*
 * Draws the catalog search results on a tiled map and turns mouse, keyboard and tap input into
 * viewport changes on AppState. Each recomposition rebuilds a MapView from the state's centre and
 * zoom and the measured size. Effects keyed on that view load tiles into a shared cache, recompute
 * marker clusters and fit the view to all rows on request. A drag stays a local pixel offset that
 * shifts tiles and markers until release, when it becomes a new centre. Clicking a marker focuses
 * a record, opens the stack panel or zooms in.
 */
package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.norrelix.tools.naraapp.catalog.CatalogRow
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naraapp.state.MAP_MIN_ZOOM
import com.norrelix.tools.naracore.map.Basemap
import com.norrelix.tools.naracore.map.MapClustering
import com.norrelix.tools.naracore.map.TileSource
import com.norrelix.tools.naracore.ui.NorrelixColors
import kotlin.math.roundToInt

/** Результаты поиска на карте: тайлы, маркеры-кластеры, стопка снимков одного места. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun BrowseMap(state: AppState) {
    // Zero until the first layout pass, so the tile and fit effects do nothing while the width is
    // 0.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Pixel offset of the drag in progress; it is added to tile and marker positions and reset to
    // zero once the drag ends and the viewport is set.
    var drag by remember { mutableStateOf(Offset.Zero) }
    // Tile cache that the draw calls below read by keys of the form basemap/zoom/x/y and
    // labels/zoom/x/y.
    val tiles = remember { mutableStateMapOf<String, ImageBitmap>() }
    // Requested on tap or drag start so that arrow keys reach the onKeyEvent handler.
    val focus = remember { FocusRequester() }
    val view = MapView(state.mapLat, state.mapLng, state.mapZoom, size.width.toFloat(), size.height.toFloat())

    // Restarts, cancelling any load still running, whenever the visible tile range, zoom, basemap
    // or labels switch changes.
    LaunchedEffect(view.startX, view.startY, view.tilesAcross, view.tilesDown, state.mapZoom, state.basemap, state.mapLabels) {
        if (size.width > 0) loadTiles(view.startX, view.tilesAcross, view.startY, view.tilesDown, state, state.mapZoom, tiles)
    }
    var clusters by remember { mutableStateOf(emptyList<MapClustering.Cluster<CatalogRow>>()) }
    // Keyed on the committed centre, not the drag offset, so clusters stay put during a drag and
    // are recomputed once it ends.
    LaunchedEffect(state.mapRowsVersion, state.mapLat, state.mapLng, state.mapZoom, size) {
        clusters = clusterCatalogRows(state.mapRows, state.mapZoom, view.bbox())
    }
    // Runs on each fit request and on every resize. The view is centred on the midpoint of the
    // rows' bounds at the fitting zoom, e.g. north 54 and south 52 give latitude 53. With no
    // bounds the viewport is left as it is.
    LaunchedEffect(state.mapFitRequest, size) {
        if (size.width <= 0) return@LaunchedEffect
        val bounds = MapClustering.boundsOf(state.mapRows, { it.latitude }, { it.longitude }) ?: return@LaunchedEffect
        val zoom = MapClustering.fitZoom(bounds, size.width, size.height, MAP_MIN_ZOOM, state.basemap.maxZoom)
        state.setMapViewport((bounds.north + bounds.south) / 2, (bounds.east + bounds.west) / 2, zoom)
    }

    Box(
        Modifier.fillMaxSize().clipToBounds().background(NorrelixColors.mapBackground)
            .onSizeChanged { size = it }
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Each arrow pans by 0.5 along one axis, negative for left and up; returning true
                // consumes the key, while other keys fall through.
                when (ev.key) {
                    Key.DirectionLeft -> state.panMap(-0.5, 0.0)
                    Key.DirectionRight -> state.panMap(0.5, 0.0)
                    Key.DirectionUp -> state.panMap(0.0, -0.5)
                    Key.DirectionDown -> state.panMap(0.0, 0.5)
                    else -> return@onKeyEvent false
                }
                true
            }
            .pointerInput(Unit) { detectTapGestures { focus.requestFocus() } }
            .pointerInput(Unit) {
                // Drag deltas only accumulate in drag; the state is changed once, in onDragEnd.
                detectDragGestures(
                    onDragStart = { focus.requestFocus() },
                    onDragEnd = {
                        // The settled centre: the old one moved against the drag, in tiles.
                        val (dx, dy) = drag.x / TileSource.TILE_SIZE to drag.y / TileSource.TILE_SIZE
                        val (tx, ty) = TileSource.toTileXY(state.mapLat, state.mapLng, state.mapZoom)
                        val (lat, lng) = TileSource.fromTileXY(tx - dx, ty - dy, state.mapZoom)
                        drag = Offset.Zero
                        state.setMapViewport(lat, lng, state.mapZoom)
                    },
                ) { change, amount ->
                    change.consume()
                    drag += amount
                }
            }
            .onPointerEvent(PointerEventType.Scroll) { ev ->
                val change = ev.changes.first()
                // Scrolling up (negative y) zooms in one level; any other delta, zero included,
                // zooms out one.
                val delta = if (change.scrollDelta.y < 0) 1 else -1
                // Built from the state at event time rather than from the view captured at
                // composition.
                val now = MapView(state.mapLat, state.mapLng, state.mapZoom, size.width.toFloat(), size.height.toFloat())
                val (lat, lng) = now.latLngAt(change.position)
                val (ox, oy) = now.offsetTiles(change.position)
                state.zoomMapAt(delta, lat, lng, ox, oy)
            },
    ) {
        // Shifting the canvas by the live drag offset moves the tiles without a state change;
        // labels are drawn second so they sit over the basemap.
        Canvas(Modifier.fillMaxSize().offset { IntOffset(drag.x.roundToInt(), drag.y.roundToInt()) }) {
            view.draw(this, tiles) { x, y -> "${state.basemap}/${state.mapZoom}/$x/$y" }
            if (state.mapLabels) view.draw(this, tiles) { x, y -> "labels/${state.mapZoom}/$x/$y" }
        }
        val focused = state.focused
        val density = LocalDensity.current
        clusters.forEach { cluster ->
            val at = view.screenOf(cluster.lat, cluster.lng) + drag
            // A cluster is highlighted when any of its records is the focused one.
            val marked = focused != null && cluster.items.any { it.naId == focused }
            // Groups get a 30dp circle with a count, single records an 18dp dot. Half the side in
            // pixels centres the circle on the point: 30dp at density 2 is 60px, so the shift is
            // 30px.
            val side = if (cluster.size > 1) 30.dp else 18.dp
            val half = with(density) { side.toPx() } / 2
            Box(
                Modifier.offset { IntOffset((at.x - half).roundToInt(), (at.y - half).roundToInt()) }
                    .size(side)
                    .background(if (marked) NorrelixColors.accent else NorrelixColors.primary, CircleShape)
                    .border(2.dp, Color.White, CircleShape)
                    .clickable { onCluster(state, view, cluster, at - drag) }
                    .testTag("cluster-${cluster.items.first().naId}"),
                contentAlignment = Alignment.Center,
            ) {
                if (cluster.size > 1) Text("${cluster.size}", color = Color.White)
            }
        }
        MapControls(state, Modifier.align(Alignment.TopEnd).padding(8.dp))
        // The stack panel appears only while the stack holds records.
        if (state.stack.isNotEmpty()) StackPanel(state, Modifier.align(Alignment.TopStart).padding(8.dp).width(320.dp))
    }
}

/**
 * A lone record is checked first, so a one-record cluster only focuses. Records sharing one spot
 * open the stack list. Any other group zooms in two levels at the cluster centre, with the
 * marker's tile offset passed along.
 */
private fun onCluster(state: AppState, view: MapView, cluster: MapClustering.Cluster<CatalogRow>, at: Offset) {
    val only = cluster.only
    when {
        only != null -> state.focus(only.naId)
        cluster.coincident -> state.openStack(cluster.items)
        else -> {
            val (ox, oy) = view.offsetTiles(at)
            state.zoomMapAt(2, cluster.lat, cluster.lng, ox, oy)
        }
    }
}

@Composable
private fun MapControls(state: AppState, modifier: Modifier) {
    // Whether the place search row is shown; this flag is kept only inside this composable.
    val placeOpen = remember { mutableStateOf(false) }
    Column(modifier.background(NorrelixColors.surface).padding(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { state.zoomMap(1) }) { Text("+") }
            OutlinedButton(onClick = { state.zoomMap(-1) }) { Text("−") }
            // BrowseMap refits whenever state.mapFitRequest changes.
            OutlinedButton(onClick = { state.requestMapFit() }) { Text("Показать всё") }
            OutlinedButton(onClick = { placeOpen.value = !placeOpen.value }) { Text("Место…") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // One chip per Basemap entry, selected when it is the current one; the labels chip is
            // a separate on/off switch.
            Basemap.entries.forEach { b ->
                FilterChip(state.basemap == b, onClick = { state.chooseBasemap(b) }, label = { Text(b.label) })
            }
            FilterChip(state.mapLabels, onClick = { state.toggleMapLabels() }, label = { Text("Подписи") })
        }
        if (placeOpen.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                BasicTextField(
                    value = state.placeQuery,
                    onValueChange = { state.changePlaceQuery(it) },
                    singleLine = true,
                    modifier = Modifier.border(1.dp, NorrelixColors.textMuted).padding(6.dp).width(200.dp).onPreviewKeyEvent(placeJumpKeyHandler(state, placeOpen)),
                    decorationBox = { inner -> Box { PlaceJumpFieldDecorator(state, inner) } },
                )
                TextButton(onClick = { state.goToPlace() }) { Text("Перейти") }
            }
        }
    }
}

@Composable
private fun StackPanel(state: AppState, modifier: Modifier) {
    Column(
        modifier.background(NorrelixColors.surface).padding(8.dp).verticalScroll(rememberScrollState()).testTag("stack"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight pushes the close button to the right edge of the header.
            Text("Снимков в этом месте: ${state.stack.size}", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = { state.closeStack() }) { Text("Закрыть") }
        }
        // Each entry focuses its record on click and uses the accent colour when it is the focused
        // one.
        state.stack.forEach { row ->
            Column(Modifier.clickable(onClick = FocusRowAction(state, row))) {
                Text(row.title, color = if (state.focused == row.naId) NorrelixColors.accent else NorrelixColors.text)
                // Year and scale with blanks dropped, joined by " · ": year 1943 with an empty
                // scale shows just 1943.
                Text(listOf(row.year, row.scale).filter { it.isNotBlank() }.joinToString(" · "), color = NorrelixColors.textMuted)
                RecordButtons(state, row)
            }
        }
    }
}
