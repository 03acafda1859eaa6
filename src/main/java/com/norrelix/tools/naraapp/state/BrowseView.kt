/*
 * Chooses whether the browse area shows the grid or the map.
 */
package com.norrelix.tools.naraapp.state

enum class BrowseView { GRID, MAP }
