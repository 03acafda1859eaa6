package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrelix.tools.naraapp.georef.GeorefState
import com.norrelix.tools.naraapp.georef.PointDraft
import com.norrelix.tools.naracore.ui.NorrelixColors
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

/** The scan drawn to fit a pane: image pixel ↔ pane position. */
private class ScanFit(imageWidth: Int, imageHeight: Int, pane: IntSize) {
    val scale = min(pane.width.toFloat() / imageWidth, pane.height.toFloat() / imageHeight)
    val left = (pane.width - imageWidth * scale) / 2
    val top = (pane.height - imageHeight * scale) / 2
    val drawnSize = IntSize((imageWidth * scale).roundToInt(), (imageHeight * scale).roundToInt())

    fun toPane(px: Double, py: Double) = Offset((left + px * scale).toFloat(), (top + py * scale).toFloat())
    fun toImage(at: Offset) = ((at.x - left) / scale).toDouble() to ((at.y - top) / scale).toDouble()
}

/** Левая панель студии: снимок; щелчок ставит точку на снимке, точку можно перетащить. */
@Composable
internal fun GeorefScanPane(state: GeorefState, modifier: Modifier) {
    var size by remember { mutableStateOf(IntSize.Zero) }
    fun fit(): ScanFit? = state.preview?.takeIf { size.width > 0 }?.let { ScanFit(it.width, it.height, size) }
    Box(
        modifier.clipToBounds().background(NorrelixColors.mapBackground)
            .onSizeChanged { size = it }
            .testTag("scan-pane")
            .pointerInput(state) {
                detectTapGestures { at ->
                    val f = fit() ?: return@detectTapGestures
                    val img = state.preview ?: return@detectTapGestures
                    val (px, py) = f.toImage(at)
                    if (px in 0.0..img.width.toDouble() && py in 0.0..img.height.toDouble()) state.placeOnImage(px, py)
                }
            }
            .pointerInput(state) {
                var dragged: Int? = null
                detectDragGestures(
                    onDragStart = { at ->
                        val f = fit()
                        dragged = f?.let { nearest(state.points, at) { p -> p.pixelX?.let { f.toPane(it, p.pixelY!!) } } }
                    },
                    onDragEnd = { dragged = null },
                ) { change, _ ->
                    val id = dragged ?: return@detectDragGestures
                    val f = fit() ?: return@detectDragGestures
                    change.consume()
                    val (px, py) = f.toImage(change.position)
                    state.setImagePixel(id, px, py)
                }
            },
    ) {
        val preview = state.preview
        val f = fit()
        if (preview == null || f == null) {
            // Only while the open runs: a failed open says so in the status line instead.
            if (state.busy != null) Text("Снимок открывается…", Modifier.align(Alignment.Center), color = NorrelixColors.textMuted)
            return@Box
        }
        Canvas(Modifier.fillMaxSize()) {
            drawImage(preview, dstOffset = IntOffset(f.left.roundToInt(), f.top.roundToInt()), dstSize = f.drawnSize)
        }
        state.points.forEach { p ->
            val x = p.pixelX ?: return@forEach
            PointMarker(p, f.toPane(x, p.pixelY!!))
        }
    }
}

/** The point whose marker lies within reach of [at], if any. */
internal fun nearest(points: List<PointDraft>, at: Offset, positionOf: (PointDraft) -> Offset?): Int? =
    points.mapNotNull { p -> positionOf(p)?.let { p.id to hypot(it.x - at.x, it.y - at.y) } }
        .filter { it.second <= 16f }
        .minByOrNull { it.second }?.first

/** A numbered point; the archive point is told apart by its colour. */
@Composable
internal fun PointMarker(point: PointDraft, at: Offset) {
    val side = 22.dp
    Box(
        Modifier.offset { IntOffset(at.x.roundToInt() - side.roundToPx() / 2, at.y.roundToInt() - side.roundToPx() / 2) }
            .size(side)
            .background(if (point.fromArchive) NorrelixColors.primary else NorrelixColors.accent, CircleShape)
            .border(2.dp, if (point.complete) Color.White else Color.Yellow, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (point.fromArchive) "А" else "${point.id}", color = Color.White, fontSize = 11.sp)
    }
}
