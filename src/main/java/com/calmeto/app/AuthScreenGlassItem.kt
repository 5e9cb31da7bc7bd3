/*
 * Renders the Telegram sign-in panel for the auth screen as a lazy-list item. It shows a heading
 * and a hint, then an outlined button that opens the state's Telegram link through the UriHandler
 * passed in. The button is enabled only when the state is not loading and the link is non-blank.
 */
package com.calmeto.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.ui.theme.VeilBorderStrong
import com.calmeto.app.ui.theme.VeilCyan
import com.calmeto.app.ui.theme.VeilMuted
import com.calmeto.app.ui.theme.VeilText

internal class AuthScreenGlassItem(
    private val state: MainUiState,
    private val uriHandler: UriHandler,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GlassPanel {
            Text(
                "Продолжите удобным способом",
                color = VeilText,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "После входа приложение само восстановит маршрут и состояние VPN.",
                color = VeilMuted,
                fontSize = 14.sp
            )
            val modifier = Modifier.fillMaxWidth().height(54.dp)
            val border = BorderStroke(1.dp, VeilBorderStrong)
            // A null, empty or whitespace-only link disables the button, so a click can never try
            // to open an unusable URL.
            val enabled = !state.loading && !state.telegramUrl.isNullOrBlank()
            // The container uses the cyan accent at 8% alpha, which gives a faint tint behind
            // content drawn in the text color.
            val colors = ButtonDefaults.outlinedButtonColors(
                containerColor = VeilCyan.copy(alpha = 0.08f),
                contentColor = VeilText
            )
            val shape = RoundedCornerShape(20.dp)
            // The handler is remembered for each state and handler pair, so it is rebuilt only
            // when one of them changes. It reads the link at click time and does nothing if the
            // link is null.
            val onClick = remember(state, uriHandler) {
                {
                    state.telegramUrl?.let { uriHandler.openUri(it) }
                    // The trailing Unit keeps the lambda's type as () -> Unit, which is what
                    // onClick expects, whatever the let expression produces.
                    Unit
                }
            }
            OutlinedButton(
                onClick = onClick,
                modifier = modifier,
                enabled = enabled,
                shape = shape,
                colors = colors,
                border = border
            ) {
                Icon(
                    Icons.Outlined.Send,
                    contentDescription = "Telegram",
                    modifier = Modifier.size(16.dp),
                    tint = Color.Unspecified
                )
                Spacer(Modifier.width(8.dp))
                Text("Войти через Telegram", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
