/*
 * Renders the Telegram login card as a lazy-list item: a heading, a divider, a title and an
 * explanation, followed by a button that opens state.telegramUrl through the supplied UriHandler.
 * The card holds no state of its own. Whether the button can be pressed depends only on
 * state.loading and state.telegramUrl.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.MainUiState
import com.calmeto.app.ui.theme.VeilBorder
import com.calmeto.app.ui.theme.VeilMuted
import com.calmeto.app.ui.theme.VeilSoft
import com.calmeto.app.ui.theme.VeilSurface
import com.calmeto.app.ui.theme.VeilText

/** Lazy-list item that renders the Telegram login card. */
@Composable
internal fun LazyItemScope.TelegramLoginItem(
    state: MainUiState,
    uriHandler: UriHandler,
) {
    // This uses the same card frame as the email card: one shape for both the fill and the
    // outline, with the padding applied inside the border.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(VeilSurface, MinimalShape)
            .border(1.dp, VeilBorder, MinimalShape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = "БЫСТРЫЙ ВХОД",
            color = VeilSoft,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.3.sp,
        )
        // A 1dp full-width box in the border colour acts as the divider below the heading.
        Box(
            Modifier.fillMaxWidth()
                .height(1.dp)
                .background(VeilBorder),
        )
        Text(
            text = "Продолжить через Telegram",
            color = VeilText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = "После входа SATRIX VEIL восстановит аккаунт, локации и сохранённые настройки.",
            color = VeilMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        // The button is enabled only when nothing is loading and the URL is neither null nor
        // blank. The click lambda reads state.telegramUrl again, so let still guards against null,
        // and a null URL makes the click do nothing.
        MinimalButton(
            "ВОЙТИ ЧЕРЕЗ TELEGRAM",
            MinimalGlyphType.Telegram,
            { state.telegramUrl?.let { uriHandler.openUri(it) } },
            enabled = !state.loading && !state.telegramUrl.isNullOrBlank(),
        )
    }
}
