/*
 * Fills the right-hand panel with three stacked sections in one vertical scroll: the focused
 * record's details and actions, the download list and the settings. Each section reads AppState
 * directly and writes back only through its methods.
 */
package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naracore.geo.Footprint
import com.norrelix.tools.naracore.ui.NorrelixColors

/** Правая панель каталога: выбранная запись, загрузки, настройки. */
@Composable
internal fun BrowseSidePanel(state: AppState, modifier: Modifier) {
    Column(
        modifier.background(NorrelixColors.surface).verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FocusedRecord(state)
        HorizontalDivider()
        Downloads(state)
        HorizontalDivider()
        Settings(state)
    }
}

@Composable
private fun FocusedRecord(state: AppState) {
    // With no focused record, only a hint is shown and the rest of the section is skipped.
    val row = state.focusedRow()
    if (row == null) {
        Text("Выберите снимок в каталоге", color = NorrelixColors.textMuted)
        return
    }
    Text(row.title, fontWeight = FontWeight.SemiBold)
    if (row.place.isNotBlank()) Text("Место: ${row.place}")
    Text("Страна: ${row.countryLabel}")
    if (row.year.isNotBlank()) Text("Год: ${row.year}")
    if (row.scale.isNotBlank()) {
        // When Footprint.describe returns a value, it is appended to the scale as the coverage.
        Text("Масштаб: ${row.scale}" + (Footprint.describe(row.scale)?.let { " · охват $it" } ?: ""))
    }
    // Five decimals; String.format uses the default locale, so the decimal separator can be a
    // comma.
    Text("Координаты: %.5f, %.5f".format(row.latitude, row.longitude), color = NorrelixColors.textMuted)
    RecordButtons(state, row)
}

@Composable
private fun Downloads(state: AppState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Загрузки", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // The clear button is shown even when the list is empty.
        TextButton(onClick = { state.clearFinishedDownloads() }) { Text("Убрать готовые") }
    }
    if (state.downloads.isEmpty()) Text("Пока ничего не скачано", color = NorrelixColors.textMuted)
    state.downloads.forEach { row ->
        Column(Modifier.testTag("dl-${row.naId}")) {
            Text(row.name)
            DownloadProgress(row)
            // The saved path appears only once the row has a file.
            row.file?.let { Text(it.path, color = NorrelixColors.textMuted) }
        }
    }
}

@Composable
private fun Settings(state: AppState) {
    Text("Настройки", fontWeight = FontWeight.SemiBold)
    Text("Папка загрузок: ${state.downloadDir().path}")
    // A null from FolderPicker.choose leaves the folder unchanged; otherwise its path is saved
    // through updateDownloadDir.
    OutlinedButton(onClick = { FolderPicker.choose(state.downloadDir())?.let { state.updateDownloadDir(it.path) } }) {
        Text("Выбрать папку")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Two chips for one boolean: the first is selected when saveAsJpeg is true, the second
        // when it is false.
        FilterChip(state.settings.saveAsJpeg, onClick = { state.updateSaveAsJpeg(true) }, label = { Text("Сохранять в JPEG") })
        FilterChip(!state.settings.saveAsJpeg, onClick = { state.updateSaveAsJpeg(false) }, label = { Text("Как есть") })
    }
    ServerField(state)
}
