package com.norrelix.tools.naracore.search

data class SearchHit<T : SearchableRecord>(
    val record: T,
    val score: Int,
    val match: MatchKind,
    /** Place term that matched, if any. */
    val matchedPlace: String? = null,
)
