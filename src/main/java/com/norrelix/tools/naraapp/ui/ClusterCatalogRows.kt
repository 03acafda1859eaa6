package com.norrelix.tools.naraapp.ui

import com.norrelix.tools.naraapp.catalog.CatalogRow
import com.norrelix.tools.naracore.geo.Bbox
import com.norrelix.tools.naracore.map.MapClustering

/**
 * Clusters [rows] for [zoom] inside the render [window], placing each row by
 * its latitude and longitude and leaving the remaining clustering settings at
 * their defaults.
 */
suspend fun clusterCatalogRows(rows: List<CatalogRow>, zoom: Int, window: Bbox?): List<MapClustering.Cluster<CatalogRow>> =
    MapClustering.cluster(rows, zoom, window, latOf = { it.latitude }, lngOf = { it.longitude })
