/*
 * Shows the georeferencing map: basemap tiles, the scan drawn over them through the current
 * transform, optional labels and the point markers, with controls in a corner. Tiles load into a
 * local cache under the same keys the draw calls read. A tap calls placeOnMap, a drag starting
 * near a point moves that point, any other drag pans, and the wheel zooms at the cursor. All of
 * these go through GeorefState, whose changes drive the next recomposition.
 */
package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.norrelix.tools.naraapp.georef.GeorefState
import com.norrelix.tools.naracore.map.Basemap
import com.norrelix.tools.naracore.map.TileSource
import com.norrelix.tools.naracore.ui.NorrelixColors
import kotlinx.coroutines.launch

/** Подложка студии: тайлы, снимок поверх через привязку, точки на карте. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun GeorefMapPane(state: GeorefState, modifier: Modifier) {
    var size by remember { mutableStateOf(IntSize.Zero) }
    val tiles = remember { mutableStateMapOf<String, ImageBitmap>() }
    // Rebuilds the view from the current state and size on each call. The pointerInput blocks are
    // keyed only on state and outlive recompositions, so a view they captured would go stale.
    fun view() = MapView(state.mapLat, state.mapLng, state.mapZoom, size.width.toFloat(), size.height.toFloat())
    val view = view()
    LaunchedEffect(view.startX, view.startY, view.tilesAcross, view.tilesDown, state.mapZoom, state.basemap, state.showLabels) {
        if (size.width <= 0) return@LaunchedEffect
        // The ranges are inclusive, so one extra column and row are loaded: startX 10 with
        // tilesAcross 3 covers x 10 to 13.
        for (x in view.startX..(view.startX + view.tilesAcross)) {
            for (y in view.startY..(view.startY + view.tilesDown)) {
                val key = "${state.basemap}/${state.mapZoom}/$x/$y"
                // Each missing tile loads in its own child coroutine, which is cancelled when the
                // effect restarts; a null result stores nothing, so that tile is tried again on
                // the next run.
                if (key !in tiles) launch { TileSource.tile(x, y, view.zoom, state.basemap)?.let { tiles[key] = it } }
                val labelKey = "labels/${state.mapZoom}/$x/$y"
                // Label tiles are fetched only while labels are shown, under their own key prefix.
                if (state.showLabels && labelKey !in tiles) launch { TileSource.labelTile(x, y, view.zoom)?.let { tiles[labelKey] = it } }
            }
        }
    }
    Box(
        modifier.clipToBounds().background(NorrelixColors.mapBackground)
            .onSizeChanged { size = it }
            .testTag("map-pane")
            .pointerInput(state) {
                detectTapGestures { at ->
                    val (lat, lng) = view().latLngAt(at)
                    state.placeOnMap(lat, lng)
                }
            }
            .pointerInput(state) {
                // Id of the point being dragged, or null when the drag pans; it is kept for the
                // life of this gesture block.
                var dragged: Int? = null
                detectDragGestures(
                    onDragStart = { at ->
                        val v = view()
                        dragged = nearest(state.points, at) { p -> p.lat?.let { v.screenOf(it, p.lng!!) } }
                    },
                    onDragEnd = { dragged = null },
                ) { change, amount ->
                    change.consume()
                    val id = dragged
                    if (id == null) {
                        // Pans against the pointer movement, in tiles, on every event: moving
                        // right by TILE_SIZE pixels passes -1 on x, so the map follows the
                        // pointer.
                        state.panMap(-amount.x / TileSource.TILE_SIZE.toDouble(), -amount.y / TileSource.TILE_SIZE.toDouble())
                    } else {
                        // The dragged point follows the pointer, and its screen position is
                        // converted to latitude and longitude.
                        val (lat, lng) = view().latLngAt(change.position)
                        state.setMapPoint(id, lat, lng)
                    }
                }
            }
            .onPointerEvent(PointerEventType.Scroll) { ev ->
                val change = ev.changes.first()
                val v = view()
                val (lat, lng) = v.latLngAt(change.position)
                val (ox, oy) = v.offsetTiles(change.position)
                // Wheel up (negative y) zooms in one level and anything else zooms out; zoomMapAt
                // also gets the cursor's lat/lng and tile offset.
                state.zoomMapAt(if (change.scrollDelta.y < 0) 1 else -1, lat, lng, ox, oy)
            },
    ) {
        val preview = state.preview
        val transform = state.transform
        // The draw order sets the stacking: basemap, then the scan, then labels on top of both.
        Canvas(Modifier.fillMaxSize()) {
            view.draw(this, tiles) { x, y -> "${state.basemap}/${state.mapZoom}/$x/$y" }
            if (preview != null && transform != null && state.overlayVisible) {
                // The overlay needs a preview, a transform and the visibility flag. scanMatrix
                // maps scan pixels onto the screen, and the image is blended at overlayAlpha.
                withTransform({ transform(view.scanMatrix(transform)) }) { drawImage(preview, alpha = state.overlayAlpha) }
            }
            if (state.showLabels) view.draw(this, tiles) { x, y -> "labels/${state.mapZoom}/$x/$y" }
        }
        // Points with no map position yet get no marker.
        state.points.forEach { p ->
            val lat = p.lat ?: return@forEach
            PointMarker(p, view.screenOf(lat, p.lng!!))
        }
        GeorefMapControls(state, Modifier.align(Alignment.TopEnd).padding(6.dp))
    }
}

@Composable
private fun GeorefMapControls(state: GeorefState, modifier: Modifier) {
    Column(modifier.background(NorrelixColors.surface).padding(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton(onClick = { state.zoomMap(1) }) { Text("+") }
            OutlinedButton(onClick = { state.zoomMap(-1) }) { Text("−") }
            val t = state.transform
            val img = state.image
            OutlinedButton(
                onClick = { if (t != null && img != null) t.toLatLng(img.width / 2.0, img.height / 2.0).let { state.centerMapOn(it.first, it.second) } },
                enabled = t != null && img != null,
            ) { Text("К снимку") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Basemap.entries.forEach { b ->
                FilterChip(state.basemap == b, onClick = { state.chooseBasemap(b) }, label = { Text(b.label) })
            }
            FilterChip(state.showLabels, onClick = { state.toggleLabels() }, label = { Text("Подписи") })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = state.placeQuery,
                onValueChange = { state.changePlaceQuery(it) },
                singleLine = true,
                modifier = Modifier.border(1.dp, NorrelixColors.textMuted).padding(6.dp).width(160.dp),
                decorationBox = { inner ->
                    Box {
                        // The placeholder shows only while the query is empty and is drawn under
                        // the field's own text.
                        if (state.placeQuery.isEmpty()) Text("Место или координаты", color = NorrelixColors.textMuted)
                        inner()
                    }
                },
            )
            TextButton(onClick = { state.goToPlace() }) { Text("Перейти") }
        }
    }
}
