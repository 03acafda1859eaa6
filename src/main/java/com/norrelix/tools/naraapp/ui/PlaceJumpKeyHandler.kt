package com.norrelix.tools.naraapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.norrelix.tools.naraapp.state.AppState

/**
 * Key handling for the place-search field: Enter jumps to the matched place
 * and Escape closes the field. Other keys and key releases are not consumed.
 */
fun placeJumpKeyHandler(state: AppState, openState: MutableState<Boolean>): (KeyEvent) -> Boolean = { ev ->
    if (ev.type != KeyEventType.KeyDown) false
    else when (ev.key) {
        // Returning true consumes Enter, so the field does not also handle it.
        Key.Enter -> { state.goToPlace(); true }
        // Only closes the field; placeQuery in state keeps its text.
        Key.Escape -> { openState.value = false; true }
        else -> false
    }
}
