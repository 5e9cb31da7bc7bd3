/*
 * Shows the update-available card on the auth screen as a lazy-list item, wired the same way as
 * the app shell's card: busy and download come from state, install goes to the install action and
 * "later" goes to the dismiss action.
 */
package com.calmeto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calmeto.app.data.AppUpdateInfo

internal class AuthScreenUpdateItem(
    private val update: AppUpdateInfo,
    private val state: MainUiState,
    private val actions: UiActions,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        UpdateAvailableCard(
            update = update,
            busy = state.updateBusy,
            download = state.updateDownload,
            onInstall = actions.onInstallUpdate,
            onLater = actions.onDismissUpdate,
        )
    }
}
