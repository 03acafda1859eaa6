package com.norrelix.tools.naraapp.download

import com.norrelix.tools.naraapp.catalog.CatalogRow
import com.norrelix.tools.naraapp.license.LicenseClient
import com.norrelix.tools.naracore.net.HttpClients
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.text.Charsets

/**
 * Fetches a licensed file from the service's `api/licensed-download` endpoint.
 * Streams straight to disk — never buffers the whole body in RAM.
 *
 * Network + file I/O, so it runs on the IO dispatcher. Download only — no upload.
 */
class DownloadClient(
    private val baseUrl: String,
    private val http: HttpClient = HttpClients.create(Duration.ofSeconds(20)),
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * @param row          the catalog row to fetch
     * @param key          the download key
     * @param deviceId     device id sent with the request
     * @param targetDir    folder to save into (created if missing)
     * @param overwrite    replace an already-downloaded file
     * @param convertToJpeg convert the saved file to JPEG; the original is kept if conversion fails
     * @param onProgress   (bytesRead, totalBytesOrNegativeIfUnknown)
     */
    suspend fun download(
        row: CatalogRow,
        key: String,
        deviceId: String,
        targetDir: File,
        overwrite: Boolean = false,
        convertToJpeg: Boolean = false,
        onProgress: (bytesRead: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): DownloadOutcome = withContext(Dispatchers.IO) {
        val url = buildString {
            append("${baseUrl.trimEnd('/')}/api/licensed-download")
            // Each value is form-encoded, so a key containing & or = cannot split the query.
            append("?naId=${enc(row.naId)}")
            append("&key=${enc(key)}")
            append("&device=${enc(deviceId)}")
        }
        val req = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofMinutes(5)).GET().build()

        val resp = try {
            http.send(req, HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: Throwable) {
            return@withContext DownloadOutcome.Failed("Нет связи: ${e.message.orEmpty().take(90)}")
        }

        if (resp.statusCode() !in 200..299) {
            // the service reports errors as JSON { "error": "<code>" }
            val body = runCatching { resp.body().readBytes().decodeToString() }.getOrDefault("")
            // A non-JSON body or a missing "error" field yields a null code, which is passed on to
            // describe.
            val code = runCatching { json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
            return@withContext DownloadOutcome.Failed(LicenseClient.describe(code))
        }

        // filename: prefer the server's Content-Disposition, fall back to a safe default
        val fileName = fileNameFrom(resp.headers().firstValue("content-disposition").orElse(""))
            ?: "norrelix-${row.naId}.jpg"

        targetDir.mkdirs()
        val target = File(targetDir, fileName)
        if (target.exists() && !overwrite) {
            // The unread response stream is closed so the connection is not held open.
            resp.body().close()
            return@withContext DownloadOutcome.AlreadyThere(target)
        }

        // A missing or non-numeric Content-Length gives -1, which onProgress receives as an
        // unknown total.
        val total = resp.headers().firstValue("content-length").orElse("").toLongOrNull() ?: -1L
        // The body goes to "<name>.part" first and is renamed only after the stream ends, so an
        // interrupted transfer never leaves a truncated file under the final name.
        val tmp = File(targetDir, "$fileName.part")
        var read = 0L
        try {
            resp.body().use { input: InputStream ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                }
            }
        } catch (e: Throwable) {
            tmp.delete()
            return@withContext DownloadOutcome.Failed("Обрыв загрузки: ${e.message.orEmpty().take(90)}")
        }
        // When overwriting, the old file is removed first because renameTo is not guaranteed to
        // replace an existing target.
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) {
            tmp.delete()
            return@withContext DownloadOutcome.Failed("Не удалось сохранить файл в ${target.path}")
        }
        val saved = if (convertToJpeg) (ImageConvert.toJpeg(target) ?: target) else target
        // The byte count comes from the stream itself, not from Content-Length.
        DownloadOutcome.Saved(saved, read)
    }

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    private fun fileNameFrom(contentDisposition: String): String? {
        // Takes the first filename value, quoted or not, up to a quote or semicolon; e.g.
        // `filename="a:b.jpg"` becomes "a_b.jpg". A blank value returns null, so the default name
        // is used.
        val m = Regex("""filename="?([^";]+)"?""").find(contentDisposition) ?: return null
        return m.groupValues.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
            ?.replace(Regex("""[\\/:*?"<>|]"""), "_")
    }
}
