package com.norrelix.tools.naracore.search

/** Почему запись попала в результаты. */
enum class MatchKind { TEXT, PLACE_BBOX, ALL }
