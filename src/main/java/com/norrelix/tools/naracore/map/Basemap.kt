package com.norrelix.tools.naracore.map

/** Basemap styles, each with its display label and maximum zoom. */
enum class Basemap(val label: String, val maxZoom: Int) {
    /**
     * maxZoom caps zoom per style; satellite stops one level lower.
     */
    STANDARD("Карта", maxZoom = 19),
    SATELLITE("Спутник", maxZoom = 18),
}
