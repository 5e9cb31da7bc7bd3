/*
 * Shows the admin messages held in the UI state and routes their dismiss and update actions to the
 * shared action callbacks.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.runtime.Composable
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions

internal class MinimalAdminMessagesItem(
    private val state: MainUiState,
    private val actions: UiActions,
) {
    @Composable
    fun Content() {
        // Opening updates from a message runs the same update check as the check-update button.
        MinimalAdminMessages(
            messages = state.adminMessages,
            onDismissMessage = actions.onDismissAdminMessage,
            onOpenUpdates = actions.onCheckUpdate,
        )
    }
}
