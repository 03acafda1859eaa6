/*
 * Downloads a JSON catalog from the server and keeps the last good copy on disk. refresh fetches
 * the base URL plus CATALOG_PATH, decodes it and rewrites the cache file, and loadCached reads
 * that file back. Both use one Json setup, so keys unknown to CatalogFile are dropped from the
 * cache. thumbUrl builds links from the same base URL.
 */
package com.norrelix.tools.naraapp.catalog

import com.norrelix.tools.naracore.net.HttpClients
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class CatalogClient(
    private val baseUrl: String,
    private val cacheFile: File,
    private val http: HttpClient = HttpClients.create(Duration.ofSeconds(20)),
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    companion object { const val CATALOG_PATH = "/data/nara-store-index-v1.json" }

    suspend fun loadCached(): CatalogFile? = withContext(Dispatchers.IO) {
        if (!cacheFile.exists()) return@withContext null
        // A corrupt or incompatible cache returns null instead of throwing, so callers treat it as
        // having no cache.
        runCatching { json.decodeFromString<CatalogFile>(cacheFile.readText()) }.getOrNull()
    }

    suspend fun refresh(): Result<CatalogFile> = withContext(Dispatchers.IO) {
        runCatching {
            val req = HttpRequest.newBuilder(
                URI.create(baseUrl.trimEnd('/') + CATALOG_PATH),
            ).timeout(Duration.ofSeconds(60)).GET().build()
            val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
            // A non-2xx status fails the Result before any write, so the old cache stays.
            if (resp.statusCode() !in 200..299) error("HTTP ${resp.statusCode()}")
            val file = json.decodeFromString<CatalogFile>(resp.body())
            cacheFile.parentFile?.mkdirs()
            cacheFile.writeText(json.encodeToString(CatalogFile.serializer(), file))
            file
        }
    }

    /** Public thumbnail URL for a row, or null when the row has no thumbnail key. */
    fun thumbUrl(row: CatalogRow): String? {
        if (row.thumbKey.isBlank()) return null
        val base = baseUrl.trimEnd('/')
        // For example, key "a b/c" becomes "a+b%2Fc".
        val encoded = URLEncoder.encode(row.thumbKey, Charsets.UTF_8)
        return "$base/maps-download?action=thumb-public&key=$encoded"
    }
}
