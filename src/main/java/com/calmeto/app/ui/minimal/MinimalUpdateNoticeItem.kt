/*
 * Renders only the update notice, with the same state and the same install and dismiss callbacks
 * that the update section uses.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.runtime.Composable
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions

internal class MinimalUpdateNoticeItem(
    private val state: MainUiState,
    private val actions: UiActions,
) {
    @Composable
    fun Content() {
        MinimalUpdateNotice(
            state = state,
            onInstallUpdate = actions.onInstallUpdate,
            onDismissUpdate = actions.onDismissUpdate,
        )
    }
}
