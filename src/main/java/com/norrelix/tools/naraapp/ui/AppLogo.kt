package com.norrelix.tools.naraapp.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.Image

/** Norrelix logo loaded from bundled resources. */
internal object AppLogo {
    // Class used only to resolve the bundled resource.
    private object Anchor

    /**
     * Loaded once on first access. A missing resource or decode failure gives null instead of
     * throwing, so callers never fail.
     */
    val bitmap: ImageBitmap? by lazy {
        try {
            // The leading slash resolves from the classpath root, not the package.
            val bytes = Anchor.javaClass.getResourceAsStream("/norrelix-logo.png")?.use { it.readBytes() }
            bytes?.let { Image.makeFromEncoded(it).toComposeImageBitmap() }
        } catch (e: Throwable) {
            null
        }
    }

    // The mark is never drawn below this size.
    val MIN_LEGIBLE = 22.dp
}
