/*
 * Wraps the brand header composable and hands it the whole UI state and action set rather than
 * selected fields.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.runtime.Composable
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions

internal class MinimalBrandHeaderItem(
    private val state: MainUiState,
    private val actions: UiActions,
) {
    @Composable
    fun Content() {
        MinimalBrandHeader(state = state, actions = actions)
    }
}
