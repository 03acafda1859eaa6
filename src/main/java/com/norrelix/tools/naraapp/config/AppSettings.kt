package com.norrelix.tools.naraapp.config

import kotlinx.serialization.Serializable

/**
 * Keys missing from settings.json are decoded with these defaults.
 */
@Serializable
data class AppSettings(
    // путь к папке загрузок; пусто = папка загрузок по умолчанию (AppPaths.defaultDownloadDir)
    val downloadDir: String = "",
    val serverUrl: String = DEFAULT_SERVER,
    val georefGuideSeen: Boolean = false,
    val saveAsJpeg: Boolean = true
) {
    companion object {
        const val DEFAULT_SERVER = "https://maps-server.example"
    }
}
