package com.norrelix.tools.naraapp.state

/** Search shows at most [SEARCH_LIMIT] rows in the result list. */
const val SEARCH_LIMIT = 400

/**
 * Not much ties this value to the rest of the code shown, so no comment is written here.
 */
const val MAP_MIN_ZOOM = 4
