/*
 * Catalog load phase; FAILED means a refresh failed while no rows were loaded.
 */
package com.norrelix.tools.naraapp.state

enum class CatalogState { LOADING, READY, FAILED }
