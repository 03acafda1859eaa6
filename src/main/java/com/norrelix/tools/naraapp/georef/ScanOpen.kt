package com.norrelix.tools.naraapp.georef

import java.io.File

/** Декодирует открытый скан. */
internal fun openScan(file: File) = ScanDecoder.open(file)
