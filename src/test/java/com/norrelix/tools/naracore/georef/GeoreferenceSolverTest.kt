package com.norrelix.tools.naracore.georef

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class GeoreferenceSolverTest {
    /** Control points made through a known transform. */
    private fun pointsThrough(t: Affine, vararg pixels: Pair<Double, Double>) = pixels.map { (x, y) ->
        val (lat, lng) = t.toLatLng(x, y)
        ControlPoint(x, y, lat, lng)
    }

    private fun assertSame(expected: Affine, actual: Affine) {
        val e = listOf(expected.a, expected.b, expected.c, expected.d, expected.e, expected.f)
        val a = listOf(actual.a, actual.b, actual.c, actual.d, actual.e, actual.f)
        e.zip(a).forEach { (x, y) -> assertEquals(x, y, 1e-6 * maxOf(1.0, kotlin.math.abs(x))) }
    }

    @Test
    fun `similarity recovers a turned and scaled north-up frame`() {
        val (cx, cy) = Mercator.project(53.9, 27.56)
        val known = Affine(2.0, 0.0, cx, 0.0, -2.0, cy).rotatedAround(cx, cy, 30.0)
        val fit = GeoreferenceSolver.solveSimilarity(pointsThrough(known, 0.0 to 0.0, 400.0 to 100.0, 50.0 to 300.0))
        assertIs<FitResult.Success>(fit)
        assertSame(known, fit.transform)
        assertTrue(fit.rmseMeters < 0.01)
        assertEquals(false, fit.exactFit)
    }

    @Test
    fun `affine recovers a sheared frame exactly from three points`() {
        val (cx, cy) = Mercator.project(52.1, 23.7)
        val known = Affine(3.0, 0.7, cx, 0.4, -2.5, cy)
        val fit = GeoreferenceSolver.solveAffine(pointsThrough(known, 0.0 to 0.0, 500.0 to 20.0, 30.0 to 400.0))
        assertIs<FitResult.Success>(fit)
        assertSame(known, fit.transform)
        assertTrue(fit.exactFit)
    }

    @Test
    fun `degenerate and too few points are refused`() {
        val known = Affine(1.0, 0.0, 3e6, 0.0, -1.0, 7e6)
        val reason = { r: FitResult -> (r as FitResult.Failure).reason }
        assertEquals(FitResult.Failure.Reason.TOO_FEW_POINTS, reason(GeoreferenceSolver.solveSimilarity(pointsThrough(known, 1.0 to 1.0))))
        assertEquals(FitResult.Failure.Reason.TOO_FEW_POINTS, reason(GeoreferenceSolver.solveAffine(pointsThrough(known, 1.0 to 1.0, 5.0 to 9.0))))
        assertEquals(FitResult.Failure.Reason.DEGENERATE, reason(GeoreferenceSolver.solveSimilarity(pointsThrough(known, 7.0 to 7.0, 7.0 to 7.0))))
        assertEquals(
            FitResult.Failure.Reason.DEGENERATE,
            reason(GeoreferenceSolver.solveAffine(pointsThrough(known, 0.0 to 0.0, 10.0 to 10.0, 20.0 to 20.0))),
        )
    }
}
