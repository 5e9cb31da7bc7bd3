/*
 * Renders the appearance selector with the state's current choice and passes each new selection to
 * the appearance-change action.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.runtime.Composable
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions

internal class MinimalAppearanceSelectorItem(
    private val state: MainUiState,
    private val actions: UiActions,
) {
    @Composable
    fun Content() {
        MinimalAppearanceSelector(
            selected = state.appearance,
            onSelected = actions.onAppearanceChange,
        )
    }
}
