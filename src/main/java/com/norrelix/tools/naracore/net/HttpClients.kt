/*
 * Builds a java.net.http HttpClient with the given connect timeout and redirect policy, retrying
 * the build with growing pauses and wrapping the last failure if every attempt fails.
 */
package com.norrelix.tools.naracore.net

import java.net.http.HttpClient
import java.time.Duration

/**
 * Фабрика [HttpClient].
 */
object HttpClients {

    /**
     * Несколько попыток создать клиент; между попытками пауза растёт.
     * Ловится любой [Throwable], после последней неудачи бросается [IllegalStateException].
     */
    fun create(
        connectTimeout: Duration = Duration.ofSeconds(15),
        followRedirects: HttpClient.Redirect = HttpClient.Redirect.NORMAL,
        attempts: Int = 5,
    ): HttpClient {
        // Holds the most recent failure, which becomes the cause and the message source of the
        // final exception.
        var last: Throwable? = null
        repeat(attempts) { attempt ->
            try {
                return HttpClient.newBuilder()
                    .connectTimeout(connectTimeout)
                    .followRedirects(followRedirects)
                    .build()
            } catch (t: Throwable) {
                last = t
                if (attempt < attempts - 1) {
                    // The pause is skipped after the last attempt; with 5 attempts the waits are
                    // 120, 240, 360 and 480 ms.
                    Thread.sleep(120L * (attempt + 1))
                }
            }
        }
        // Also reached when attempts is zero or negative: repeat runs nothing, last stays null and
        // the message falls back to the default text.
        throw IllegalStateException(
            "Не удалось создать HTTP-клиент: ${last?.message.orEmpty().ifBlank { "неизвестная причина" }}",
            last,
        )
    }
}
