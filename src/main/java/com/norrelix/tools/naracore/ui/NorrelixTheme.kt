package com.norrelix.tools.naracore.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Цвета приложения. */
object NorrelixColors {
    val primary = Color(0xFF2F5D50)
    val accent = Color(0xFFC0562B)
    val background = Color(0xFFF4F1EA)
    val surface = Color(0xFFFFFFFF)
    val text = Color(0xFF1E2421)
    val textMuted = Color(0xFF6B716D)
    val error = Color(0xFFB3261E)
    /** Plain map background where no tile could be drawn. */
    val mapBackground = Color(0xFFD9DED8)
}

/** MaterialTheme with the program's colours. */
@Composable
fun NorrelixDesktopTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = NorrelixColors.primary,
            secondary = NorrelixColors.accent,
            background = NorrelixColors.background,
            surface = NorrelixColors.surface,
            onBackground = NorrelixColors.text,
            onSurface = NorrelixColors.text,
            error = NorrelixColors.error,
        ),
        content = content,
    )
}
