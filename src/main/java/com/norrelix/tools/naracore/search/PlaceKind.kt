/*
 * Two place kinds; PlaceLabels keeps at most one match per kind.
 */
package com.norrelix.tools.naracore.search

enum class PlaceKind { OBLAST, CITY }
