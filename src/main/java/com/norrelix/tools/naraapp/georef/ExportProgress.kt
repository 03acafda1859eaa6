package com.norrelix.tools.naraapp.georef

/** Прогресс экспорта в статус-строку: «Готовлю карту… 40% (2400 из 6000 тайлов)». */
internal fun GeorefState.reportExportProgress(percent: Int, done: Long, total: Long) {
    // percent comes from the caller and is not checked against done and total.
    busy = "Готовлю карту… $percent% ($done из $total тайлов)"
}
