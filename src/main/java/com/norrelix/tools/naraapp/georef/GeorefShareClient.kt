/*
 * Talks to a shared georeference registry over HTTP, with one shared HttpClient and Json parser
 * and no required call order. fetch sends a GET with the NAID URL-encoded into the query string.
 * It accepts the reply only when "georeferenced" reads "true" and all six transform coefficients
 * parse as numbers, then wraps them in an Affine. submit writes the JSON body by hand, leaving out
 * unusable optional fields, and POSTs it. It turns a non-2xx reply's "error" code into a Russian
 * user message through describe.
 */
package com.norrelix.tools.naraapp.georef

import com.norrelix.tools.naracore.georef.Affine
import com.norrelix.tools.naracore.net.HttpClients
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client for the shared georeference registry. `GET /api/georef` asks for the recorded
 * transform for an image by its NAID; `POST /api/georef` submits this device's transform.
 *
 * [fetch] returns null on a network, status or parse failure. [submit] reports failure through
 * its [Result], with a readable reason when the server rejects the submission.
 */
class GeorefShareClient(
    private val baseUrl: String,
    private val http: HttpClient = HttpClients.create(Duration.ofSeconds(15)),
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetch(naId: String): SharedGeoref? = withContext(Dispatchers.IO) {
        val url = baseUrl.trimEnd('/') + "/api/georef?naId=" + URLEncoder.encode(naId, Charsets.UTF_8)
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(20))
            .GET()
            .build()
        // Any exception from send, such as a timeout or a connection failure, becomes a null
        // result.
        val response = runCatching { http.send(request, HttpResponse.BodyHandlers.ofString()) }
            .getOrNull() ?: return@withContext null
        if (response.statusCode() !in 200..299) return@withContext null
        // A body that is not a JSON object, such as an array, fails the cast inside runCatching
        // and also yields null.
        val body = runCatching { json.parseToJsonElement(response.body()) as JsonObject }.getOrNull()
            ?: return@withContext null
        // content is "true" for both a JSON true and the string "true", so either form is
        // accepted.
        if (body["georeferenced"]?.jsonPrimitive?.content != "true") return@withContext null
        val t = body["transform"] as? JsonObject ?: return@withContext null
        // Each coefficient may arrive as a number or a numeric string. If any of the six is
        // missing or unparsable, the whole result is dropped.
        val a = t.num("a") ?: return@withContext null
        val b = t.num("b") ?: return@withContext null
        val c = t.num("c") ?: return@withContext null
        val d = t.num("d") ?: return@withContext null
        val e = t.num("e") ?: return@withContext null
        val f = t.num("f") ?: return@withContext null
        // Size and point count fall back to 0 when absent or non-integer, while rmseMeters stays
        // null.
        SharedGeoref(
            transform = Affine(a, b, c, d, e, f),
            imageWidth = body["imageWidth"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            imageHeight = body["imageHeight"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            rmseMeters = body["rmseMeters"]?.jsonPrimitive?.content?.toDoubleOrNull(),
            points = body["points"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
        )
    }

    /** Contribute this device's fit. Returns success on a 2xx response; a rejection carries
     *  a human reason (tolerance, degenerate fit, too few points, …). */
    suspend fun submit(
        naId: String,
        key: String,
        deviceId: String,
        transform: Affine,
        imageWidth: Int,
        imageHeight: Int,
        rmseMeters: Double?,
        points: Int,
        /** A public contributor label, or null to leave the submission unattributed. Anything
         *  carrying "@" is treated as an email address and never sent. */
        authorNickname: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Every field before "transform" ends with a comma, and the transform object always comes
        // last. Skipping an optional field therefore never leaves a trailing comma.
        val body = buildString {
            append('{')
            append("\"naId\":").append(quote(naId)).append(',')
            append("\"key\":").append(quote(key)).append(',')
            append("\"deviceId\":").append(quote(deviceId)).append(',')
            append("\"imageWidth\":").append(imageWidth).append(',')
            append("\"imageHeight\":").append(imageHeight).append(',')
            append("\"points\":").append(points).append(',')
            // A blank or "@"-bearing nickname is omitted entirely. Otherwise it is trimmed, so "
            // mapper7 " is sent as "mapper7".
            authorNickname?.takeIf { it.isNotBlank() && !it.contains('@') }?.let {
                append("\"authorNickname\":").append(quote(it.trim())).append(',')
            }
            // NaN and infinities are skipped because JSON has no literal for them.
            rmseMeters?.takeIf { it.isFinite() }?.let { append("\"rmseMeters\":").append(it).append(',') }
            append("\"transform\":{")
            append("\"a\":").append(transform.a).append(',')
            append("\"b\":").append(transform.b).append(',')
            append("\"c\":").append(transform.c).append(',')
            append("\"d\":").append(transform.d).append(',')
            append("\"e\":").append(transform.e).append(',')
            append("\"f\":").append(transform.f)
            append('}')
            append('}')
        }
        val request = HttpRequest.newBuilder(URI.create(baseUrl.trimEnd('/') + "/api/georef"))
            .timeout(Duration.ofSeconds(25))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body, Charsets.UTF_8))
            .build()
        // A send failure is returned as a failure carrying the original exception.
        val response = runCatching { http.send(request, HttpResponse.BodyHandlers.ofString()) }
            .getOrElse { return@withContext Result.failure(it) }
        if (response.statusCode() in 200..299) return@withContext Result.success(Unit)
        // A body that is not JSON, or has no "error" field, leaves error null, so the generic
        // message with the status code is used.
        val error = runCatching {
            (json.parseToJsonElement(response.body()) as JsonObject)["error"]?.jsonPrimitive?.content
        }.getOrNull()
        // A 422 with {"error":"too_few_points"} gives the three-point message, and a 500 with an
        // empty body gives the generic text ending "(500)".
        Result.failure(IllegalStateException(describe(error, response.statusCode())))
    }

    /**
     * A JSON string literal: quotes, backslashes and control characters such as tabs or line
     * breaks are escaped.
     */
    private fun quote(value: String): String = JsonPrimitive(value).toString()

    private fun JsonObject.num(name: String): Double? = this[name]?.jsonPrimitive?.content?.toDoubleOrNull()

    private companion object {
        // Two pairs of codes share one message each. Any unrecognised or null code falls through
        // to the generic text with the HTTP status.
        fun describe(error: String?, code: Int): String = when (error) {
            "alignment_too_loose" -> "Привязка расходится больше чем на полкилометра — проверьте точки."
            "too_few_points" -> "Нужно хотя бы три точки — по трём привязка строится точно, и ошибка не о чём не говорит."
            "degenerate_transform" -> "Точки встали на одну линию — привязка не получилась."
            "bad_device_id", "bad_key_format" -> "Приложение не смогло подтвердить лицензию."
            "revoked", "unknown_key" -> "Ключ не принят сервером."
            else -> "Сервер отклонил привязку ($code)"
        }
    }
}
