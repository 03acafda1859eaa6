/*
 * Sends a license key and device identifier as a JSON POST to one of two server endpoints and
 * turns the reply into a LicenseState. The request runs on the IO dispatcher. Failures are sorted
 * in order: a failed send becomes Offline. A body that is not a JSON object is judged by HTTP
 * status. A 2xx reply becomes Active, and any other reply is mapped by its error code. The
 * companion helpers turn error codes and epoch-millisecond dates into Russian messages and
 * normalize owner nicknames.
 */
package com.norrelix.tools.naraapp.license

import com.norrelix.tools.naracore.net.HttpClients
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** Activates and transfers license keys against the license server. One POST, one verdict. */
class LicenseClient(
    private val baseUrl: String,
    private val http: HttpClient = HttpClients.create(Duration.ofSeconds(15)),
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Same body as transfer; only the endpoint path differs, so the server decides what each call
     * means.
     */
    suspend fun activate(key: String, deviceId: String): LicenseState =
        post("/api/license/activate", key, deviceId)

    suspend fun transfer(key: String, deviceId: String): LicenseState =
        post("/api/license/transfer", key, deviceId)

    /**
     * The blocking HttpClient.send runs on Dispatchers.IO, so callers can await this from any
     * coroutine context.
     */
    private suspend fun post(path: String, key: String, deviceId: String): LicenseState = withContext(Dispatchers.IO) {
        // Two plain string fields, escaped by quoting.
        val body = """{"key":${quote(key)},"deviceId":${quote(deviceId)}}"""
        val request = HttpRequest.newBuilder(URI.create("${baseUrl.trimEnd('/')}$path"))
            .timeout(Duration.ofSeconds(25))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()

        // Catching Throwable also turns timeouts and malformed-URI send failures into Offline; the
        // message is cut to 90 characters.
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (t: Throwable) {
            // No connection is reported as offline, not as a rejection.
            return@withContext LicenseState.Offline("Нет связи с сервером: ${t.message.orEmpty().take(90)}")
        }

        // Both a parse failure and a valid JSON value that is not an object, such as an array or a
        // bare string, end up as null here.
        val payload = runCatching { json.parseToJsonElement(response.body()) as JsonObject }.getOrNull()
        if (payload == null) {
            // Either an outage, or the URL isn't a license server at all — say the honest thing.
            return@withContext when (response.statusCode()) {
                // Only 404 and 405 count as a wrong address. For example, a 200 with an HTML body
                // falls to the else branch and reports Offline.
                404, 405 -> LicenseState.Rejected("endpoint_missing", "По адресу $baseUrl нет службы лицензий. Проверьте адрес сервера.")
                in 500..599 -> LicenseState.Offline("Сервер сейчас недоступен (${response.statusCode()}). Попробуйте позже.")
                else -> LicenseState.Offline("Сервер ответил непонятно (${response.statusCode()})")
            }
        }

        // Success is decided by status alone, so any JSON object in a 2xx body yields Active, with
        // an empty keyPrefix if the field is absent.
        if (response.statusCode() in 200..299) {
            LicenseState.Active(
                keyPrefix = payload.string("keyPrefix") ?: "",
                firstActivation = payload.string("firstActivation") == "true",
                transferAvailableAt = payload.long("transferAvailableAt"),
                userNickname = payload.string("userNickname")?.trim()?.takeIf { it.isNotEmpty() },
            )
        } else {
            // An error field that is missing or JSON null reaches the else branch as an empty
            // code, and describe then reports an unknown error.
            val error = payload.string("error")
            when (error) {
                "bound_to_other_device", "transfer_too_soon" ->
                    LicenseState.BoundElsewhere(payload.long("transferAvailableAt"), canTransferNow = false)
                "transfer_required" ->
                    LicenseState.BoundElsewhere(payload.long("transferAvailableAt"), canTransferNow = true)
                else -> LicenseState.Rejected(error ?: "", describe(error, payload.long("transferAvailableAt")))
            }
        }
    }

    /**
     * Only backslashes and double quotes are escaped, in that order, so an input quote becomes \"
     * rather than \\\".
     */
    private fun quote(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    /**
     * Returns null both when the field is missing and when it holds JSON null.
     */
    private fun kotlinx.serialization.json.JsonObject.string(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull()

    /**
     * Non-integer content such as "12.5" or "soon" gives null rather than throwing.
     */
    private fun kotlinx.serialization.json.JsonObject.long(name: String): Long? =
        this[name]?.jsonPrimitive?.contentOrNull()?.toLongOrNull()

    // Human-readable messages for the server's error codes.
    companion object {
        /**
         * Normalizes an owner nickname to a `@handle`.
         *
         *  - `@someone` → `@someone`
         *  - `someone`  → `@someone`
         *  - `   `      → `null` (there is nothing to send)
         *  - `user@example.com` → `user@example.com` (an address with `@` inside is passed through as is)
         */
        fun ownerHandle(nickname: String?): String? {
            // Trace for "@ bob": trimmed is "@ bob", the prefix and inner space are stripped, and
            // the result is "@bob". A lone "@" gives null.
            val trimmed = nickname?.trim().orEmpty()
            if (trimmed.isEmpty()) return null
            // Only an '@' after the first character counts as an address; "@someone" continues on
            // to normalization.
            if ('@' in trimmed && !trimmed.startsWith('@')) return trimmed
            val stripped = trimmed.removePrefix("@").trim()
            return if (stripped.isEmpty()) null else "@$stripped"
        }

        // Unlisted or null codes fall to the else branch, which names the raw code or says the
        // error is unknown.
        fun describe(error: String?, availableAt: Long? = null): String = when (error) {
            "bad_key_format" -> "Ключ выглядит неполным. Он вида DSC-XXXXX-XXXXX-XXXXX-XXXXX."
            "unknown_key" -> "Такого ключа нет. Проверьте, не перепутаны ли символы."
            "revoked" -> "Ключ отозван. Напишите нам, если считаете это ошибкой."
            "bound_to_other_device" ->
                "Ключ уже привязан к другому компьютеру. Перенос будет доступен ${formatDate(availableAt)}."
            "transfer_too_soon" ->
                "Перенос уже использовался. Следующий — ${formatDate(availableAt)}."
            "not_activated" -> "Ключ ещё не активирован на этой машине."
            "rate_limited" ->
                "Слишком много загрузок подряд. Лимит снимается в течение часа — он стоит против массового выкачивания, обычной работе не мешает."
            "licensing_not_configured" ->
                "На сервере не настроены лицензии. Это наша ошибка, напишите нам."
            else -> "Не удалось проверить ключ: ${error.orEmpty().ifEmpty { "неизвестная ошибка" }}"
        }

        fun formatDate(epochMillis: Long?): String {
            // A missing or non-positive timestamp yields the word "later" instead of a 1970 date.
            if (epochMillis == null || epochMillis <= 0) return "позже"
            // Formats in the system time zone and default locale, so the full month name follows
            // the machine's settings.
            return DateTimeFormatter.ofPattern("d MMMM yyyy")
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(epochMillis))
        }
    }
}

// Content of a primitive, with JSON null (and a literal "null") treated as absent.
private fun JsonPrimitive.contentOrNull(): String? =
    runCatching { content }.getOrNull()?.takeIf { it != "null" }
