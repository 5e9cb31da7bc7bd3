/*
 * Turns the update notice into a lazy-list item by passing the whole state, plus the install and
 * dismiss callbacks from UiActions, to MinimalUpdateNotice, which does the rendering.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions

/** Lazy-list item that renders the update notice. */
@Composable
internal fun LazyItemScope.UpdateNoticeItem(
    state: MainUiState,
    actions: UiActions,
) {
    MinimalUpdateNotice(
        state,
        actions.onInstallUpdate,
        actions.onDismissUpdate,
    )
}
