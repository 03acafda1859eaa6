/*
 * The three outcomes of decoding a scan: a decoded image, a rejection as too large that carries a
 * megapixel count, or unreadable.
 */
package com.norrelix.tools.naraapp.georef

import java.awt.image.BufferedImage

sealed interface ScanDecodeResult {
    data class Ok(val image: BufferedImage) : ScanDecodeResult

    data class TooLarge(val megapixels: Int) : ScanDecodeResult

    data object Unreadable : ScanDecodeResult
}
