package com.norrelix.tools.naracore.geo

/**
 * Габариты бумажной карты по масштабу.
 * Рамка топокарты примерно 0.3 м на бумаге.
 */
object Footprint {
    /** Сторона квадратной рамки на бумаге, м. */
    const val FRAME_METERS: Double = 0.3

    private const val METERS_PER_DEGREE_LAT = 111_320.0

    // Поддержка «1:50 000», «1 : 50000», «1：50 000».
    private val SCALE_RE = Regex("""1\s*[:：]\s*([\d\s,.']+)""")

    /** «1:50 000» → 50000. */
    fun parseScaleDenominator(raw: String?): Int? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Uses find, not a full match, so text around the scale is allowed.
        val m = SCALE_RE.find(trimmed) ?: return null
        // Separators are stripped, so "50 000", "50,000" and "50.000" all become 50000.
        val digits = m.groupValues.getOrNull(1)
            ?.replace(Regex("[\\s,.']"), "")
            ?.toIntOrNull()
            ?: return null
        // Denominators outside 500..500000 are treated as unparseable and return null.
        return digits.takeIf { it in 500..500_000 }
    }

    /** Сторона квадрата карты в метрах на местности. */
    fun meters(scaleDenominator: Int, frameMeters: Double = FRAME_METERS): Double =
        frameMeters * scaleDenominator.toDouble()

    /**
     * Прямоугольник вокруг центра в градусах.
     * Квадратный по метрам; долгота растянута множителем 1/cos(lat).
     */
    fun bbox(lat: Double, lng: Double, scaleDenominator: Int, frameMeters: Double = FRAME_METERS): Bbox {
        val m = meters(scaleDenominator, frameMeters)
        val half = m / 2.0
        val dLat = half / METERS_PER_DEGREE_LAT
        // Clamping cos to 1e-6 keeps dLng finite at the poles. abs keeps east ≥ west.
        val cosLat = kotlin.math.cos(Math.toRadians(lat)).let { if (kotlin.math.abs(it) < 1e-6) 1e-6 else kotlin.math.abs(it) }
        // Example: 1:50000 gives a 15000 m side and a 7500 m half, so dLat ≈ 0.0674°. At lat 60°
        // cos is 0.5, so dLng ≈ 0.1347°.
        val dLng = half / (METERS_PER_DEGREE_LAT * cosLat)
        return Bbox(
            north = lat + dLat,
            south = lat - dLat,
            east = lng + dLng,
            west = lng - dLng,
        )
    }

    fun bboxFromNote(lat: Double, lng: Double, scaleNote: String?): Bbox? {
        val d = parseScaleDenominator(scaleNote) ?: return null
        return bbox(lat, lng, d)
    }

    /** Строка для подсказки: «25.0 × 25.0 км» (на местности, не на бумаге). */
    fun describe(scaleNote: String?, unit: String = "км"): String? {
        val d = parseScaleDenominator(scaleNote) ?: return null
        // Example: "1:50 000" gives 15000 m, shown as "15.0 × 15.0 км".
        val km = meters(d) / 1000.0
        return "%.1f × %.1f %s".format(km, km, unit)
    }
}
