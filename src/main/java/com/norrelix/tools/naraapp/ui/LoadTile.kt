package com.norrelix.tools.naraapp.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naracore.map.TileSource

// --- Base map tiles ---

/** Fetches a base map tile and stores it under [key] when one is returned. */
internal suspend fun loadTile(x: Int, y: Int, zoom: Int, state: AppState, tiles: SnapshotStateMap<String, ImageBitmap>, key: String) {
    // A null tile stores nothing, so the key stays absent and the next loadTiles pass requests it
    // again.
    TileSource.tile(x, y, zoom, state.basemap)?.let { tiles[key] = it }
}
