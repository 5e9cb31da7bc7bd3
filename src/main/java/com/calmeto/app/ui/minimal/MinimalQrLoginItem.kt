/*
 * Shows a warning to scan only from one's own computer and compare the six-digit confirmation
 * code, followed by a button that starts QR login.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions
import com.calmeto.app.ui.theme.VeilMuted as veilMuted

internal class MinimalQrLoginItem(
    private val state: MainUiState,
    private val actions: UiActions,
) {
    @Composable
    fun Content() {
        Text(
            "Сканируйте код только со своего компьютера и сравните шестизначный код подтверждения.",
            color = veilMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        // The button is disabled while the state reports loading, and its test tag lets UI tests
        // find it.
        MinimalButton(
            "СКАНИРОВАТЬ QR ДЛЯ WINDOWS",
            MinimalGlyphType.Qr,
            actions.onOpenQrLogin,
            Modifier.testTag("qr_login_action"),
            enabled = !state.loading,
        )
    }
}
