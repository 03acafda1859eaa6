package com.norrelix.tools.naraapp.config

import java.io.File

object AppPaths {
    /** Корневая папка приложения в %LOCALAPPDATA% (фолбек — ~/.norrelix-maps). */
    val appDir: File by lazy {
        // A blank LOCALAPPDATA counts as unset, so the home-directory fallback is used.
        val local = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
        val base = if (local != null) File(local, "NorrelixMaps") else File(System.getProperty("user.home"), ".norrelix-maps")
        base.mkdirs()
        base
    }

    val licenseFile: File get() = File(appDir, "license.json")
    val deviceFile: File get() = File(appDir, "device.id")
    val catalogCache: File get() = File(appDir, "catalog.json")
    val thumbCache: File by lazy { File(appDir, "thumbs").apply { mkdirs() } }

    /** Папка загрузок по умолчанию: ~/Downloads/Norrelix (фолбек — appDir/downloads). */
    val defaultDownloadDir: File by lazy {
        val home = File(System.getProperty("user.home"))
        // Checks both the English and the Russian "Downloads" folder names; the first existing one
        // wins. The Norrelix subfolder is not created here.
        val dl = listOf(File(home, "Downloads"), File(home, "Загрузки")).firstOrNull { it.isDirectory }
        if (dl != null) File(dl, "Norrelix") else File(appDir, "downloads")
    }
}
