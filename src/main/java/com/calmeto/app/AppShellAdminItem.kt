/*
 * Shows the admin message stack as one lazy-list item, passing in the state's admin messages and
 * routing its dismiss callback to the dismiss action and its action button to the update check.
 */
package com.calmeto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AppShellAdminItem(
    private val state: MainUiState,
    private val actions: UiActions,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        AdminMessageStack(
            messages = state.adminMessages,
            onDismiss = actions.onDismissAdminMessage,
            onAction = actions.onCheckUpdate
        )
    }
}
