/*
 * Fetches a JSON manifest from the configured base URL and returns an AvailableUpdate only when it
 * names a strictly newer version than the caller's. check runs the blocking HTTP send on the IO
 * dispatcher and filters the result through early returns. A transport error, a non-2xx status, a
 * body that is not a JSON object, or a missing version or download URL all give null.
 */
package com.norrelix.tools.naraapp.update

import com.norrelix.tools.naracore.net.HttpClients
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Checks the static [MANIFEST_PATH] manifest for a build newer than the one running. Any failure
 * (offline, server down, malformed body) resolves to null. numerics-only dotted version
 * comparison, so `0.1.10` correctly outranks `0.1.9`.
 */
class UpdateClient(
    private val baseUrl: String,
    private val http: HttpClient = HttpClients.create(Duration.ofSeconds(10)),
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun check(currentVersion: String): AvailableUpdate? = withContext(Dispatchers.IO) {
        // Trailing slashes are trimmed so a base ending in '/' does not produce a doubled slash
        // before the manifest path.
        val url = baseUrl.trimEnd('/') + MANIFEST_PATH
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(15))
            .GET()
            .build()
        val response = runCatching {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        }.getOrNull() ?: return@withContext null
        if (response.statusCode() !in 200..299) return@withContext null
        // The cast sits inside runCatching, so an array or primitive body is caught and becomes
        // null instead of throwing.
        val obj = runCatching { json.parseToJsonElement(response.body()) as JsonObject }.getOrNull()
            ?: return@withContext null
        val latest = obj.jsonText("version").ifEmpty { return@withContext null }
        val downloadUrl = obj.jsonText("downloadUrl").ifEmpty { return@withContext null }
        // Equal versions also return null, so only a strictly newer release is offered.
        if (compareVersions(latest, currentVersion) <= 0) return@withContext null
        AvailableUpdate(
            version = latest,
            notes = obj.jsonText("notes"),
            downloadUrl = downloadUrl,
        )
    }

    /**
     * An absent or non-primitive field reads as an empty string, which check treats as missing for
     * the required fields.
     */
    private fun JsonObject.jsonText(name: String): String =
        (get(name) as? JsonPrimitive)?.contentOrNull()?.trim().orEmpty()

    companion object {
        private const val MANIFEST_PATH = "/data/app-version.json"

        /** <0 older, 0 equal, >0 newer; compares numeric segments only. */
        fun compareVersions(left: String, right: String): Int {
            // Non-numeric pieces are dropped, so "1.0-beta" parses to [1, 0] and equals "1.0". The
            // shorter list is padded with 0, so "1.2" equals "1.2.0".
            val leftParts = left.split('.', '-').mapNotNull { it.trim().toIntOrNull() }
            val rightParts = right.split('.', '-').mapNotNull { it.trim().toIntOrNull() }
            val size = maxOf(leftParts.size, rightParts.size)
            for (i in 0 until size) {
                val x = leftParts.getOrElse(i) { 0 }
                val y = rightParts.getOrElse(i) { 0 }
                if (x != y) return x.compareTo(y)
            }
            return 0
        }
    }
}
