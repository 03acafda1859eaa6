/*
 * Shows the search hits as a grid of cards, each with a thumbnail, name, title, short details,
 * download progress and the shared record buttons. Clicking a card focuses its record, and the
 * focused card gets a thicker accent border. RecordButtons and DownloadProgress are also used by
 * the side panel, and RecordButtons by the map's stack panel, so changes to them show up there
 * too.
 */
package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norrelix.tools.naraapp.catalog.CatalogRow
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naraapp.state.DownloadRow
import com.norrelix.tools.naracore.search.SearchHit
import com.norrelix.tools.naracore.ui.NorrelixColors
import com.norrelix.tools.naracore.ui.ThumbnailLoader

/** Результаты поиска карточками. */
@Composable
internal fun CatalogGrid(state: AppState) {
    val results = state.results
    // Columns are at least 260dp wide and share the rest. At 1000dp with 12dp padding on each
    // side, 976dp holds three columns with two 10dp gaps, but not four.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(260.dp),
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        // Items are keyed by record.naId, so cards keep their state when the results change; a
        // lazy grid rejects duplicate keys.
        items(count = results.size, key = ItemKeyLambda({ it.record.naId }, results)) { index ->
            RecordCard(state, results[index])
        }
    }
}

@Composable
private fun RecordCard(state: AppState, hit: SearchHit<CatalogRow>) {
    val row = hit.record
    // Drives the 2dp accent border versus the plain 1dp one.
    val focused = state.focused == row.naId
    Column(
        Modifier.fillMaxWidth()
            .background(NorrelixColors.surface)
            .border(if (focused) 2.dp else 1.dp, if (focused) NorrelixColors.accent else NorrelixColors.mapBackground)
            .clickable(onClick = FocusRowAction(state, row))
            .padding(8.dp)
            .testTag("card-${row.naId}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(Modifier.fillMaxWidth().height(140.dp).background(NorrelixColors.mapBackground)) {
            // Keyed on the saved address: catalogClient, which builds the URL, is no snapshot state.
            Thumbnail(remember(row, state.settings.serverUrl) { state.thumbUrl(row) })
        }
        Text(row.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(row.title, maxLines = 2, overflow = TextOverflow.Ellipsis, color = NorrelixColors.textMuted)
        // Year, country and scale with blanks dropped, joined by " · ".
        Text(listOf(row.year, row.countryLabel, row.scale).filter { it.isNotBlank() }.joinToString(" · "))
        // Shown only when the hit carries a matched place.
        hit.matchedPlace?.let { Text("в пределах: $it", color = NorrelixColors.textMuted) }
        // Progress shows only while a download row exists for this naId.
        state.downloadRow(row.naId)?.let { DownloadProgress(it) }
        RecordButtons(state, row)
    }
}

@Composable
private fun Thumbnail(url: String?) {
    // produceState restarts the load whenever url changes; a null url leaves the bitmap null, so
    // nothing is drawn over the grey box.
    val bitmap by produceState<ImageBitmap?>(null, url) { value = url?.let { ThumbnailLoader.load(it) } }
    bitmap?.let { Image(it, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}

/** Download and Georeference for one record: cards, the focused record and the stack panel. */
@Composable
internal fun RecordButtons(state: AppState, row: CatalogRow) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = { state.download(row) }, Modifier.testTag("download-${row.naId}")) { Text("Скачать") }
        OutlinedButton(onClick = { state.startGeoreference(row) }) { Text("Привязать") }
    }
}

@Composable
internal fun DownloadProgress(row: DownloadRow) {
    // A determinate row shows its progress fraction; otherwise the bar runs indeterminately. The
    // status text turns to the error colour on failure.
    if (row.determinate) LinearProgressIndicator(progress = { row.progress }, modifier = Modifier.fillMaxWidth())
    else LinearProgressIndicator(Modifier.fillMaxWidth())
    Text(row.status, color = if (row.failed) NorrelixColors.error else NorrelixColors.textMuted)
}
