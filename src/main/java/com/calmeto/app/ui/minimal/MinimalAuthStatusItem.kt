/*
 * Wraps MinimalStatusMessage as a lazy-list item and passes the whole MainUiState through
 * unchanged.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calmeto.app.MainUiState

@Composable
internal fun LazyItemScope.MinimalAuthStatusItem(
    state: MainUiState,
) {
    MinimalStatusMessage(state = state)
}
