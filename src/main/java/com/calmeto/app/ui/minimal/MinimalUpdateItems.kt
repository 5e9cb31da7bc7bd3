/*
 * Shows the update check button, any result message from the check, and the update notice with its
 * install and dismiss actions.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions
import com.calmeto.app.ui.theme.VeilMuted as veilMuted

internal class MinimalUpdateItems(
    private val state: MainUiState,
    private val actions: UiActions,
) {
    @Composable
    fun Content() {
        // While a check runs, the label changes and the button is disabled until the state clears
        // the checking flag.
        MinimalButton(if (state.updateChecking) "ПРОВЕРЯЕМ…" else "ПРОВЕРИТЬ ОБНОВЛЕНИЕ", MinimalGlyphType.Download, actions.onCheckUpdate, enabled = !state.updateChecking)
        state.updateCheckMessage?.let { Text(it, color = veilMuted, fontSize = 12.sp) }
        MinimalUpdateNotice(state, actions.onInstallUpdate, actions.onDismissUpdate)
    }
}
