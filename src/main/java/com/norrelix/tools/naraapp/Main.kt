/*
 * Starts the desktop app as one centred 1420×900 dp window, whose icon is loaded once from the
 * classpath. Inside the window, one AppState is created on the window's coroutine scope and
 * started once. The theme then picks one of three screens from the state's licence flag and georef
 * session. Closing the window exits the application.
 */
package com.norrelix.tools.naraapp

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.norrelix.tools.naracore.ui.NorrelixDesktopTheme
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naraapp.ui.BrowseScreen
import com.norrelix.tools.naraapp.ui.GeorefScreen
import com.norrelix.tools.naraapp.ui.LicenseScreen
import org.jetbrains.skia.Image

/** Размер окна по умолчанию. */
private val WINDOW_WIDTH = 1420.dp
private val WINDOW_HEIGHT = 900.dp

/**
 * Точка входа Desktop-приложения: одно окно по центру экрана.
 */
fun main() = application {
    val state = rememberWindowState(
        position = WindowPosition(Alignment.Center),
        size = DpSize(WINDOW_WIDTH, WINDOW_HEIGHT),
    )
    // remember keeps the resource read and image decode from repeating on every recomposition; a
    // null result leaves the window without a custom icon.
    val icon = remember { loadWindowIcon() }
    Window(
        onCloseRequest = ::exitApplication,
        state = state,
        title = "Norrelix Maps — аэрофотосъёмка люфтваффе 1939–1945",
        icon = icon,
    ) {
        // Корень приложения: без лицензии — LicenseScreen; при открытой
        // georef-сессии (AppState.georef != null) — GeorefScreen; иначе BrowseScreen.
        val scope = rememberCoroutineScope()
        val appState = remember { AppState(scope) }
        // The Unit key never changes, so start runs once for this composition.
        LaunchedEffect(Unit) { appState.start() }
        NorrelixDesktopTheme {
            // Copied into a local so the null check below can smart-cast it for GeorefScreen.
            val gs = appState.georef
            // Branch order matters: the licence check comes first, so an open georef session is
            // not shown while unlicensed.
            when {
                !appState.licensed -> LicenseScreen(appState)
                gs != null -> GeorefScreen(gs) { appState.closeGeoreference() }
                else -> BrowseScreen(appState)
            }
        }
    }
}

/**
 * Иконка окна из ресурса `/norrelix-logo.png`. null, если ресурс не найден
 * или не читается.
 */
private fun loadWindowIcon(): Painter? = runCatching {
    // A missing resource gives null through the safe calls, and decode exceptions from
    // makeFromEncoded are caught by runCatching and also become null.
    ResourceAnchor.javaClass.getResourceAsStream("/norrelix-logo.png")
        ?.readBytes()
        ?.let { bytes -> BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap()) }
}.getOrNull()

/** Якорь для загрузки ресурсов (см. [loadWindowIcon]). */
private object ResourceAnchor
