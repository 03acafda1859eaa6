package com.norrelix.tools.naraapp.georef

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage

/** Переводит декодированный AWT BufferedImage в Compose ImageBitmap. */
internal fun loadImageBitmap(loaded: BufferedImage): ImageBitmap = loaded.toComposeImageBitmap()
