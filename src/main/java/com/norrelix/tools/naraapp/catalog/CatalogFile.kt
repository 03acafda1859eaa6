/*
 * Catalog shape in which every field has a default, so sparse JSON still decodes.
 */
package com.norrelix.tools.naraapp.catalog

import kotlinx.serialization.Serializable

@Serializable
data class CatalogFile(
    val v: Int = 1,
    val generatedAt: String = "",
    val count: Int = 0,
    val rows: List<CatalogRow> = emptyList(),
)
