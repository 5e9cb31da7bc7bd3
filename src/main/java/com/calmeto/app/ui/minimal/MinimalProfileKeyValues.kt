/*
 * Builds the profile summary rows from user, wallet and subscription data, and substitutes text
 * where account data is missing.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.runtime.Composable
import com.calmeto.app.BuildConfig
import com.calmeto.app.MainUiState
import com.calmeto.app.formatKopecks
import com.calmeto.app.label
import com.calmeto.app.data.MobileAccountResponse

internal class MinimalProfileKeyValues(
    private val state: MainUiState,
    private val account: MobileAccountResponse?,
) {
    @Composable
    fun Content() {
        MinimalKeyValue("Аккаунт", state.user?.displayName.orEmpty())
        // Contact prefers email, then the Telegram username prefixed with @, then the literal word
        // Telegram.
        MinimalKeyValue("Контакт", state.user?.email ?: state.user?.telegramUsername?.let { "@$it" } ?: "Telegram")
        MinimalKeyValue("Баланс", account?.wallet?.availableKopecks?.let(::formatKopecks) ?: "обновляется")
        // A missing account or subscription falls to "проверяется". Matching "active" proves the
        // account and its subscription non-null, so that branch reads them directly. It appends
        // the МСК suffix to the expiry label, or shows "активна" when there is no label.
        MinimalKeyValue(
            "Подписка",
            when (account?.subscription?.state) {
                "active" -> account.subscription.expiresLabel?.let { "до $it МСК" } ?: "активна"
                "inactive" -> "не активна"
                else -> "проверяется"
            },
        )
        MinimalKeyValue("Сеть", label(state.networkKind))
        MinimalKeyValue("Версия", BuildConfig.VERSION_NAME)
    }
}
