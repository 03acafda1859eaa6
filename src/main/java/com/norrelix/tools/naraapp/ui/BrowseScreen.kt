package com.norrelix.tools.naraapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.norrelix.tools.naraapp.state.AppState

@Composable
fun BrowseScreen(state: AppState) {
    Text(state.status)
}
