/*
 * Shows the update-available card as a lazy-list item for the update given to the constructor,
 * with busy status and download progress read from the UI state.
 */
package com.calmeto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calmeto.app.data.AppUpdateInfo

internal class AppShellUpdateItem(
    private val update: AppUpdateInfo,
    private val state: MainUiState,
    private val actions: UiActions,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Install goes to the install action and "later" goes to the dismiss action, so declining
        // only dismisses the card.
        UpdateAvailableCard(
            update = update,
            busy = state.updateBusy,
            download = state.updateDownload,
            onInstall = actions.onInstallUpdate,
            onLater = actions.onDismissUpdate,
        )
    }
}
