package com.norrelix.tools.naraapp.georef

import java.awt.image.BufferedImage

/** Применяет общую привязку, если она есть, по размерам загруженного скана. */
internal suspend fun GeorefState.applySharedGeorefFor(loaded: BufferedImage) =
    applySharedGeorefIfAny(loaded.width, loaded.height)
