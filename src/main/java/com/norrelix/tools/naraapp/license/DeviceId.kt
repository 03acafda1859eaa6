/*
 * Gives this machine a lasting id: the first call with no usable file makes a random UUID and
 * tries to save it there, and later calls read the stored text back.
 */
package com.norrelix.tools.naraapp.license

import java.io.File
import java.util.UUID

/** Идентификатор этого компьютера: читается из файла или создаётся один раз (случайный) и сохраняется. */
object DeviceId {

    fun current(file: File): String {
        // An unreadable or blank file counts as missing, so a fresh id replaces it.
        val stored = runCatching { file.takeIf { it.exists() }?.readText()?.trim() }.getOrNull()
        // Any non-blank stored text is accepted as the id without further checks.
        if (!stored.isNullOrEmpty()) return stored
        val fresh = UUID.randomUUID().toString()
        // A failed write still returns the id, which then lives for this run only.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(fresh)
        }
        return fresh
    }
}
