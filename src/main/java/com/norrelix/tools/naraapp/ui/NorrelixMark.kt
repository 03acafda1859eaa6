package com.norrelix.tools.naraapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

/** The Norrelix logo as a Compose image, Fit inside [size]; draws nothing if the logo is missing. */
@Composable
fun NorrelixMark(size: Dp, modifier: Modifier = Modifier) {
    // Null means the logo is unavailable, so nothing is emitted.
    val bitmap = remember { AppLogo.bitmap } ?: return
    Image(
        bitmap = bitmap,
        contentDescription = "Norrelix",
        modifier = modifier.size(maxOf(size, AppLogo.MIN_LEGIBLE)),
        contentScale = ContentScale.Fit,
    )
}
