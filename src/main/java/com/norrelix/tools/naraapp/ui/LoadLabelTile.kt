package com.norrelix.tools.naraapp.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.norrelix.tools.naracore.map.TileSource

/** Fetches a label overlay tile and stores it under [labelKey] when one is returned. */
internal suspend fun loadLabelTile(x: Int, y: Int, zoom: Int, tiles: SnapshotStateMap<String, ImageBitmap>, labelKey: String) {
    // A null result stores nothing, so a later pass retries this label tile.
    TileSource.labelTile(x, y, zoom)?.let { tiles[labelKey] = it }
}
