package com.norrelix.tools.naracore.georef

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Fits image-to-Mercator transforms from control points (image pixel <-> ground position).
 *
 * Similarity fits scale, rotation and translation. Affine adds shear, so it can also fit a skewed
 * image. All solvers work in Mercator metres. Residuals are reported in ground metres
 * (Mercator-metre residual x cos(lat)).
 *
 * Convention for the similarity fit: image y is negated before fitting, because image y grows
 * downward while north is up.
 */
object GeoreferenceSolver {

    const val MIN_POINTS_SIMILARITY = 2
    /** Affine needs 3 non-collinear points; 4+ are least-squares fits with residuals. */
    const val MIN_POINTS_AFFINE = 3

    /**
     * Fits scale + rotation + translation. Exact for 2 points. Image y is negated before fitting so
     * the result keeps the map's handedness.
     */
    fun solveSimilarity(points: List<ControlPoint>): FitResult {
        if (points.size < MIN_POINTS_SIMILARITY) {
            return FitResult.Failure(FitResult.Failure.Reason.TOO_FEW_POINTS)
        }
        val n = points.size
        val src = points.map { cp ->
            val (mx, my) = Mercator.project(cp.lat, cp.lng)
            // Pixel y is negated only for the fit; the Affine built below takes raw pixel y,
            // because the negation is folded into b, e and the translations.
            doubleArrayOf(cp.pixelX, -cp.pixelY, mx, my)
        }
        // Least-squares similarity: dst ~ [kc -ks; ks kc] * src around centroids.
        val sx = src.sumOf { it[0] } / n
        val sy = src.sumOf { it[1] } / n
        val dx = src.sumOf { it[2] } / n
        val dy = src.sumOf { it[3] } / n
        var a = 0.0 // sum of xs*xd + ys*yd   -> kc direction
        var b = 0.0 // sum of xs*yd - ys*xd   -> ks direction
        var v = 0.0
        for (p in src) {
            val xs = p[0] - sx
            val ys = p[1] - sy
            val xd = p[2] - dx
            val yd = p[3] - dy
            a += xs * xd + ys * yd
            b += xs * yd - ys * xd
            v += xs * xs + ys * ys
        }
        // v is the pixel spread around the centroid; zero means all control points share one
        // pixel, so no scale can be found.
        if (v < 1e-9) {
            return FitResult.Failure(FitResult.Failure.Reason.DEGENERATE)
        }
        val kc = a / v
        val ks = b / v
        // Both near zero means the ground positions coincide, giving a zero-scale transform that
        // maps every pixel to one spot.
        if (abs(kc) < 1e-15 && abs(ks) < 1e-15) {
            return FitResult.Failure(FitResult.Failure.Reason.DEGENERATE)
        }
        // Undo the y negation: with y' = -pixelY, kc*x - ks*y' becomes kc*x + ks*pixelY, hence b
        // = ks and e = -kc.
        val affine = Affine(
            a = kc, b = ks, c = dx - kc * sx + ks * sy,
            d = ks, e = -kc, f = dy - ks * sx - kc * sy,
        )
        // With exactly two points the fit passes through both, so residuals are only rounding
        // noise.
        return score(affine, points, exactFit = n == MIN_POINTS_SIMILARITY)
    }

    /**
     * Fits a full 6-parameter affine by least squares (translate + scale + rotate + shear). Exact
     * for 3 non-collinear points; 4+ are least-squares fits with residuals. Normal equations are
     * solved by Cramer's rule with centered sums.
     */
    fun solveAffine(points: List<ControlPoint>): FitResult {
        if (points.size < MIN_POINTS_AFFINE) {
            return FitResult.Failure(FitResult.Failure.Reason.TOO_FEW_POINTS)
        }
        val n = points.size
        val src = points.map { cp ->
            val (mx, my) = Mercator.project(cp.lat, cp.lng)
            doubleArrayOf(cp.pixelX, cp.pixelY, mx, my)
        }
        val sxm = src.sumOf { it[0] } / n
        val sym = src.sumOf { it[1] } / n
        val dxm = src.sumOf { it[2] } / n
        val dym = src.sumOf { it[3] } / n
        var sxx = 0.0; var syy = 0.0; var sxy = 0.0
        var sux = 0.0; var suy = 0.0
        var svx = 0.0; var svy = 0.0
        for (p in src) {
            val x = p[0] - sxm; val y = p[1] - sym
            val u = p[2] - dxm; val v = p[3] - dym
            sxx += x * x; syy += y * y; sxy += x * y
            sux += x * u; suy += y * u
            svx += x * v; svy += y * v
        }
        val det = sxx * syy - sxy * sxy
        val spread = sxx * syy
        // det / spread equals 1 - r², r being the correlation of centred pixel x and y. Collinear
        // points give 0, and the guard rejects r² above 0.999. spread is zero when all points
        // share one pixel column or row.
        if (spread <= 0.0 || det / spread < 1e-3) {
            // Relative guard: near-collinear control points give a near-zero determinant and an
            // unstable transform.
            return FitResult.Failure(FitResult.Failure.Reason.DEGENERATE)
        }
        // Cramer's rule on [sxx sxy; sxy syy] * [m00; m01] = [sux; suy], and likewise for the v
        // row.
        val m00 = (syy * sux - sxy * suy) / det
        val m01 = (sxx * suy - sxy * sux) / det
        val m10 = (syy * svx - sxy * svy) / det
        val m11 = (sxx * svy - sxy * svx) / det
        val a = Affine(m00, m01, dxm - m00 * sxm - m01 * sym, m10, m11, dym - m10 * sxm - m11 * sym)
        return score(a, points, exactFit = n == MIN_POINTS_AFFINE)
    }

    private fun score(affine: Affine, points: List<ControlPoint>, exactFit: Boolean): FitResult {
        val residuals = points.map { cp ->
            val (mx, my) = affine.apply(cp.pixelX, cp.pixelY)
            val (tx, ty) = Mercator.project(cp.lat, cp.lng)
            // At 60° latitude cos is 0.5, so a 10 Mercator-metre miss counts as 5 ground metres.
            val mercDist = hypot(mx - tx, my - ty)
            // Convert Mercator-metre residual to ground metres.
            mercDist * cos(Math.toRadians(cp.lat))
        }
        // points is never empty here because both solvers return early below their minimum.
        val rmse = sqrt(residuals.sumOf { it * it } / residuals.size)
        return FitResult.Success(affine, residuals, rmse, exactFit)
    }

    /**
     * Coarse scale-only seed from an image's claimed footprint: the image is centered on the given
     * point and its width spans the given ground width. Rotation and shear stay unknown (identity).
     * Returns null for non-positive sizes.
     */
    fun seedFromFootprint(
        imageWidth: Int,
        imageHeight: Int,
        centerLat: Double,
        centerLng: Double,
        groundWidthMeters: Double,
    ): Affine? {
        if (imageWidth <= 0 || imageHeight <= 0 || groundWidthMeters <= 0.0) return null
        val (cx, cy) = Mercator.project(centerLat, centerLng)
        // Mercator metres per pixel: 1000 ground metres over 1000 px at 60° gives 1 / 0.5 = 2.
        val metersPerPixel = groundWidthMeters / imageWidth * (1.0 / cos(Math.toRadians(centerLat)))
        // Pixel (0,0) maps to the top-left corner: centre minus half the width, plus half the
        // height, with y falling as pixel y grows.
        return Affine(
            a = metersPerPixel,
            b = 0.0,
            d = 0.0,
            e = -metersPerPixel,
            c = cx - metersPerPixel * imageWidth / 2.0,
            f = cy + metersPerPixel * imageHeight / 2.0,
        )
    }
}
