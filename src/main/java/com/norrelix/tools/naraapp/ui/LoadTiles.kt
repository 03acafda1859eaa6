package com.norrelix.tools.naraapp.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.norrelix.tools.naraapp.state.AppState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Launches a fetch for every base tile, and every label tile when labels are
 * enabled, in the inclusive tile range that is not cached yet.
 */
internal suspend fun loadTiles(
    startX: Int, tilesAcross: Int, startY: Int, tilesDown: Int,
    state: AppState, zoom: Int, tiles: SnapshotStateMap<String, ImageBitmap>,
) = coroutineScope {
    // Both ranges are inclusive: startX 10 with tilesAcross 3 covers columns 10 to 13, four tiles.
    for (tx in startX..(startX + tilesAcross)) {
        for (ty in startY..(startY + tilesDown)) {
            // Keying by basemap means switching basemaps fetches fresh tiles instead of reusing
            // others.
            val key = "${state.basemap}/$zoom/$tx/$ty"
            if (key !in tiles) launch { loadTile(tx, ty, zoom, state, tiles, key) }
            // Label keys omit the basemap, so labels are shared across basemaps.
            val labelKey = "labels/$zoom/$tx/$ty"
            if (state.mapLabels && labelKey !in tiles) launch { loadLabelTile(tx, ty, zoom, tiles, labelKey) }
        }
    }
}
