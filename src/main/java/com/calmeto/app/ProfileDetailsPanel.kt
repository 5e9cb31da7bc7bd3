/*
 * Shows a summary of the signed-in account as label and value rows, followed by action buttons.
 * Values come from MainUiState.user and from the optional account response, and each row falls
 * back to placeholder text while its data is absent. The buttons only forward to UiActions
 * callbacks: QR approval of a Windows login, refresh and logout. The QR button and its warning
 * appear only when state enables QR approval, and the button is disabled while state is loading.
 */
package com.calmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.data.MobileAccountResponse
import com.calmeto.app.ui.theme.VeilCyan as veilCyan
import com.calmeto.app.ui.theme.VeilMuted as veilMuted
import com.calmeto.app.ui.theme.VeilRed as veilRed
import com.calmeto.app.ui.theme.VeilText as veilText

/**
 * While account is null, the balance row reads "обновляется" and the subscription row reads
 * "проверяется".
 */
internal class ProfileDetailsPanel(
    private val state: MainUiState,
    private val account: MobileAccountResponse?,
    private val actions: UiActions,
) {
    @Composable
    fun ColumnScope.Content() {
        // orEmpty makes a missing user or display name show an empty value instead of the text
        // "null".
        ProfileRow("Аккаунт", state.user?.displayName.orEmpty())
        // Fallback chain: email first, then the Telegram username with an @ prefix (abc becomes
        // @abc), and the literal "Telegram" when both are null.
        ProfileRow("Контакт", state.user?.email ?: state.user?.telegramUsername?.let { "@$it" } ?: "Telegram")
        // Wallet amounts are held in kopecks, and formatKopecks turns them into the displayed
        // balance.
        ProfileRow("Баланс", account?.wallet?.let { formatKopecks(it.availableKopecks) } ?: "обновляется")
        ProfileRow(
            "Подписка",
            when (account?.subscription?.state) {
                "active" -> account?.subscription?.expiresLabel?.let { "до $it МСК" } ?: "активна"
                "inactive" -> "не активна"
                else -> "проверяется"
            },
        )
        ProfileRow("Сеть", label(state.networkKind))
        ProfileRow("Версия", BuildConfig.VERSION_NAME)
        // The warning text stays visible whenever the QR button is shown, and the button is
        // disabled while state.loading is true.
        if (state.qrApprovalEnabled) {
            PrimaryButton(
                "Подтвердить вход на Windows",
                Icons.Outlined.QrCodeScanner,
                actions.onOpenQrLogin,
                enabled = !state.loading,
                color = veilCyan,
            )
            Text(
                "Сканируйте QR только с экрана своего компьютера и обязательно сравните шестизначный код.",
                color = veilMuted,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        PrimaryButton(
            "Обновить данные",
            Icons.Outlined.Refresh,
            actions.onRefresh,
            color = veilCyan,
        )
        // Logout uses one red at three alphas: 0.08 for the fill, 0.62 for the border and 0.72 for
        // the icon tint.
        OutlinedButton(
            onClick = actions.onLogout,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = veilRed.copy(alpha = 0.08f), contentColor = veilText),
            border = BorderStroke(1.dp, veilRed.copy(alpha = 0.62f)),
        ) {
            Icon(Icons.AutoMirrored.Outlined.Logout, null, tint = veilRed.copy(alpha = 0.72f))
            Spacer(Modifier.width(8.dp))
            Text("Выйти из аккаунта", fontWeight = FontWeight.Bold)
        }
    }
}
