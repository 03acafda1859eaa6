/*
 * Lays out the catalog screen from top to bottom: search bar, optional update and busy banners,
 * filter row, then the result area beside a fixed-width side panel, and a status line. The result
 * area follows state.catalogState. Only when the catalog is READY does state.view choose between
 * the map and the card grid. Every control just calls an AppState method, and the screen keeps no
 * state of its own.
 */
package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naraapp.state.BrowseView
import com.norrelix.tools.naraapp.state.CatalogState
import com.norrelix.tools.naracore.geo.GeoBoxes
import com.norrelix.tools.naracore.ui.NorrelixColors

/** Каталог: поиск, фильтры, сетка карточек или карта, загрузки и настройки. */
@Composable
fun BrowseScreen(state: AppState) {
    Column(Modifier.fillMaxSize().background(NorrelixColors.background)) {
        BrowseTopBar(state)
        // Shown only while state.update is set; its button calls dismissUpdate.
        state.update?.let { update ->
            Banner {
                Text("Вышла версия ${update.version}. ${update.notes} Скачать: ${update.downloadUrl}", Modifier.weight(1f))
                TextButton(onClick = { state.dismissUpdate() }) { Text("Скрыть") }
            }
        }
        // Shown only while busy holds a message, together with an indeterminate bar.
        state.busy?.let { busy ->
            Banner {
                Text(busy, Modifier.weight(1f))
                LinearProgressIndicator(Modifier.width(160.dp))
            }
        }
        FiltersRow(state)
        // weight(1f) gives the result area all the height left after the bars and banners.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Box(Modifier.weight(1f).fillMaxSize()) {
                // A failed load shows the stored failure and a retry button that calls
                // refreshCatalog again.
                when (state.catalogState) {
                    CatalogState.LOADING -> Column(Modifier.padding(24.dp)) {
                        Text("Загружаю каталог…")
                        LinearProgressIndicator(Modifier.width(240.dp))
                    }
                    CatalogState.FAILED -> Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Не удалось загрузить каталог: ${state.catalogFailure}", color = NorrelixColors.error)
                        Button(onClick = { state.refreshCatalog() }) { Text("Повторить") }
                    }
                    CatalogState.READY ->
                        if (state.view == BrowseView.MAP) BrowseMap(state) else CatalogGrid(state)
                }
            }
            // The side panel keeps 340dp, and the result box takes the remaining width.
            BrowseSidePanel(state, Modifier.width(340.dp).fillMaxSize())
        }
        Text(state.status, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), color = NorrelixColors.textMuted)
    }
}

@Composable
private fun Banner(content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(NorrelixColors.surface).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
private fun BrowseTopBar(state: AppState) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        NorrelixMark(32.dp)
        OutlinedTextField(
            value = state.query,
            onValueChange = { state.onQueryChange(it) },
            placeholder = { Text("Место, название, brest, минск…") },
            singleLine = true,
            modifier = Modifier.weight(1f).testTag("search"),
        )
        // The two chips act as one switch: each is selected when state.view matches it.
        FilterChip(state.view == BrowseView.GRID, onClick = { state.showView(BrowseView.GRID) }, label = { Text("Сетка") })
        FilterChip(state.view == BrowseView.MAP, onClick = { state.showView(BrowseView.MAP) }, label = { Text("Карта") })
        OutlinedButton(onClick = { state.refreshCatalog() }) { Text("Обновить каталог") }
        OutlinedButton(onClick = { state.openCustomScan() }) { Text("Свой снимок") }
        // The owner text and the offline note appear only when set.
        state.licenseOwner?.let { Text(it, color = NorrelixColors.textMuted) }
        if (state.workingOffline) Text("работа офлайн", color = NorrelixColors.accent)
        TextButton(onClick = { state.signOut() }) { Text("Убрать ключ") }
    }
}

@Composable
private fun FiltersRow(state: AppState) {
    val f = state.filters
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // null stands for every country. The other chips use each GeoBoxes value as both filter
        // value and label, and a chip is selected when countryUi equals its value.
        listOf(null to "Все", GeoBoxes.BELARUS to GeoBoxes.BELARUS, GeoBoxes.RUSSIA to GeoBoxes.RUSSIA, GeoBoxes.OTHER to GeoBoxes.OTHER)
            .forEach { (value, label) ->
                FilterChip(f.countryUi == value, onClick = { state.onFiltersChange(f.copy(countryUi = value)) }, label = { Text(label) })
            }
        // Each control replaces one field in a copy of the current filters and hands the whole set
        // to onFiltersChange.
        YearField("Год с", f.yearFrom) { state.onFiltersChange(f.copy(yearFrom = it)) }
        YearField("по", f.yearTo) { state.onFiltersChange(f.copy(yearTo = it)) }
        Checkbox(f.onlyWithCoords, onCheckedChange = { state.onFiltersChange(f.copy(onlyWithCoords = it)) })
        Text("только с координатами")
        // The summary of active filters and the reset button show only when some filter is set.
        if (!f.isEmpty) {
            Text(f.activeLabels().joinToString(" · "), color = NorrelixColors.textMuted)
            TextButton(onClick = { state.resetFilters() }) { Text("Сбросить") }
        }
        // The empty weighted box pushes the counter to the right edge.
        Box(Modifier.weight(1f))
        Text("Найдено ${state.matchCount}, показано ${state.results.size}", color = NorrelixColors.textMuted)
    }
}

@Composable
private fun YearField(label: String, value: Int?, onChange: (Int?) -> Unit) {
    OutlinedTextField(
        value = value?.toString().orEmpty(),
        onValueChange = { text -> if (text.length <= 4 && text.all(Char::isDigit)) onChange(text.toIntOrNull()) },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.width(96.dp),
    )
}
