/*
 * A no-argument callback that, when invoked, asks the captured app state to focus on the captured
 * row's naId.
 */
package com.norrelix.tools.naraapp.ui

import com.norrelix.tools.naraapp.catalog.CatalogRow
import com.norrelix.tools.naraapp.state.AppState

internal class FocusRowAction(private val state: AppState, private val row: CatalogRow) : () -> Unit {
    override fun invoke() {
        state.focus(row.naId)
    }
}
