package com.norrelix.tools.naraapp.georef

/** Модель подгонки скана к карте. */
enum class FitModel { SIMILARITY, AFFINE }
