/*
 * Reads and writes the license and settings as JSON files under AppPaths.appDir through one shared
 * Json instance. Loads fall back to a default object when a file is missing or fails to decode,
 * while saves let write errors reach the caller.
 */
package com.norrelix.tools.naraapp.config

import java.io.File
import kotlinx.serialization.json.Json

/** Файловое хранилище настроек и лицензии (JSON в %LOCALAPPDATA%/NorrelixMaps). */
object AppStore {
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    fun loadLicense(): StoredLicense =
        runCatching { AppPaths.licenseFile.takeIf { it.exists() }
            ?.let { json.decodeFromString(StoredLicense.serializer(), it.readText()) } }
            .getOrNull() ?: StoredLicense()

    fun saveLicense(license: StoredLicense) {
        AppPaths.licenseFile.writeText(json.encodeToString(StoredLicense.serializer(), license))
    }

    /**
     * Any failure and the delete result are discarded, so callers cannot tell whether the file is
     * gone.
     */
    fun clearLicense() { runCatching { AppPaths.licenseFile.delete() } }

    private val settingsFile get() = File(AppPaths.appDir, "settings.json")

    fun loadSettings(): AppSettings {
        val fromFile = runCatching { settingsFile.takeIf { it.exists() }
            ?.let { json.decodeFromString(AppSettings.serializer(), it.readText()) } }
            .getOrNull() ?: AppSettings()
        // Переопределение URL сервера через переменную окружения; файл настроек не меняется.
        val envServer = System.getenv("NORRELIX_MAPS_SERVER")?.trim().orEmpty()
        // A blank or whitespace-only variable is ignored, and saving the returned object writes
        // the override into the settings file.
        return if (envServer.isNotEmpty()) fromFile.copy(serverUrl = envServer) else fromFile
    }

    fun saveSettings(settings: AppSettings) {
        settingsFile.writeText(json.encodeToString(AppSettings.serializer(), settings))
    }

    /** Итоговая папка загрузок: заданная пользователем или по умолчанию. */
    fun downloadDir(settings: AppSettings): File =
        settings.downloadDir.takeIf { it.isNotBlank() }?.let(::File) ?: AppPaths.defaultDownloadDir
}
