package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norrelix.tools.naraapp.georef.FitModel
import com.norrelix.tools.naraapp.georef.GeorefState
import com.norrelix.tools.naracore.georef.FitResult
import com.norrelix.tools.naracore.ui.NorrelixColors

/** Правая панель студии: точки, модель, разворот, наложение, зумы, сборка и отправка привязки. */
@Composable
internal fun GeorefPanel(state: GeorefState, modifier: Modifier) {
    Column(
        modifier.background(NorrelixColors.surface).verticalScroll(rememberScrollState()).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PointsList(state)
        HorizontalDivider()
        Text("Модель", fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            FilterChip(state.model == FitModel.SIMILARITY, onClick = { state.chooseModel(FitModel.SIMILARITY) }, label = { Text("Жёсткая (2+)") })
            FilterChip(state.model == FitModel.AFFINE, onClick = { state.chooseModel(FitModel.AFFINE) }, label = { Text("Аффинная (3+)") })
        }
        if (state.rotationEditable) Rotation(state)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            FilterChip(state.overlayVisible, onClick = { state.toggleOverlay() }, label = { Text("Снимок на карте") })
            Slider(state.overlayAlpha, onValueChange = { state.changeOverlayAlpha(it) }, valueRange = 0.05f..1f, enabled = state.overlayVisible)
        }
        HorizontalDivider()
        Export(state)
        Share(state)
    }
}

@Composable
private fun PointsList(state: GeorefState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Точки", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        TextButton(onClick = { state.clearPoints() }) { Text("Сбросить") }
    }
    val residuals = (state.fit as? FitResult.Success)?.residualsMeters.orEmpty()
    var complete = 0
    state.points.forEach { p ->
        // Residuals follow the complete points in order.
        val residual = if (p.complete) residuals.getOrNull(complete++) else null
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text((if (p.fromArchive) "А · из архива" else "№ ${p.id}") + (residual?.let { " · ошибка %.0f м".format(it) } ?: ""))
                Text(
                    (p.pixelX?.let { "%.0f, %.0f px".format(it, p.pixelY) } ?: "— на снимке") + " · " +
                        (p.lat?.let { "%.5f, %.5f".format(it, p.lng) } ?: "— на карте"),
                    color = NorrelixColors.textMuted,
                )
            }
            TextButton(onClick = { state.remove(p.id) }) { Text("×") }
        }
    }
}

@Composable
private fun Rotation(state: GeorefState) {
    var text by remember { mutableStateOf("") }
    Text("Разворот: %.1f°".format(state.rotation), fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        listOf(-90.0, -5.0, 5.0, 90.0).forEach { d ->
            OutlinedButton(onClick = { state.rotateBy(d) }) { Text(if (d > 0) "+${d.toInt()}" else "${d.toInt()}") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(text, onValueChange = { text = it }, label = { Text("Градусы") }, singleLine = true, modifier = Modifier.width(120.dp))
        OutlinedButton(onClick = { text.replace(',', '.').toDoubleOrNull()?.let { state.applyRotation(it) } }) { Text("Задать") }
    }
}

@Composable
private fun Export(state: GeorefState) {
    Text("Зумы: ${state.minZoom}–${state.maxZoom} · тайлов ≈ ${state.estimatedTiles()}", fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("от")
        TextButton(onClick = { state.setZoomRange(state.minZoom - 1, state.maxZoom) }) { Text("−") }
        TextButton(onClick = { state.setZoomRange(state.minZoom + 1, state.maxZoom) }) { Text("+") }
        Text("до")
        TextButton(onClick = { state.setZoomRange(state.minZoom, state.maxZoom - 1) }) { Text("−") }
        TextButton(onClick = { state.setZoomRange(state.minZoom, state.maxZoom + 1) }) { Text("+") }
    }
    if (state.busy?.startsWith("Готовлю карту") == true) {
        OutlinedButton(onClick = { state.cancelExport() }) { Text("Остановить сборку") }
    } else {
        Button(
            onClick = { SaveFilePicker.choose("${state.title}.sqlitedb", state.sourceFile?.parentFile)?.let { state.export(it) } },
            enabled = state.transform != null,
        ) { Text("Собрать карту") }
    }
    state.exported?.let { Text("Карта: ${it.path}", color = NorrelixColors.primary) }
}

@Composable
private fun Share(state: GeorefState) {
    if (state.sharedGeorefApplied) Text("Привязка взята у другого человека — её можно сразу собирать.", color = NorrelixColors.primary)
    if (state.shareOffered) {
        OutlinedButton(onClick = { state.shareGeoref() }, enabled = state.shareState != GeorefState.ShareState.SENDING) {
            Text(if (state.shareState == GeorefState.ShareState.SENDING) "Отправляю…" else "Поделиться привязкой")
        }
    }
    if (state.shareState == GeorefState.ShareState.SENT) Text("Привязка отправлена — спасибо!", color = NorrelixColors.primary)
    if (state.shareError.isNotEmpty()) Text(state.shareError, color = NorrelixColors.error)
}
