package com.norrelix.tools.naraapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.norrelix.tools.naraapp.state.AppState
import com.norrelix.tools.naracore.ui.NorrelixColors

/** Shows a muted example hint while the place query is empty, then the field itself. */
@Composable
fun PlaceJumpFieldDecorator(state: AppState, field: @Composable () -> Unit) {
    // The hint shows only while placeQuery is empty and is cut to one line.
    if (state.placeQuery.isEmpty()) Text(
        "Минск, Гомель, 53.9 27.56",
        color = NorrelixColors.textMuted,
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
    // The field is always composed, whether or not the hint shows.
    field()
}
