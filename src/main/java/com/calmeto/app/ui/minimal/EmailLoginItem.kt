/*
 * Renders the email one-time-code login card as a lazy-list item, reading every value from
 * MainUiState and sending edits and clicks to UiActions callbacks without keeping any state of its
 * own. When emailEnabled is false, the card shows a notice pointing to Telegram instead of the
 * inputs. Otherwise it shows the email field, the request-code button, the code field and the
 * sign-in button, in that order. Both text fields are controlled, so typed text appears only after
 * onEmailChange or onCodeChange writes it back into the state and the item recomposes.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions
import com.calmeto.app.ui.theme.VeilBorder
import com.calmeto.app.ui.theme.VeilMuted
import com.calmeto.app.ui.theme.VeilSoft
import com.calmeto.app.ui.theme.VeilSurface

/** Lazy-list item that renders the email code login card. */
@Composable
internal fun LazyItemScope.EmailLoginItem(
    state: MainUiState,
    actions: UiActions,
) {
    // Background and border both use MinimalShape so the fill and the outline match, and the
    // padding is applied after them so it insets the content rather than the border.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(VeilSurface, MinimalShape)
            .border(1.dp, VeilBorder, MinimalShape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "ВХОД ПО EMAIL",
            color = VeilSoft,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.3.sp,
        )
        // A full-width box 1dp high, filled with the border colour, serves as a divider under the
        // heading.
        Box(
            Modifier.fillMaxWidth()
                .height(1.dp)
                .background(VeilBorder),
        )
        if (state.emailEnabled) {
            OutlinedTextField(
                value = state.email,
                onValueChange = actions.onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                shape = MinimalShape,
                colors = minimalTextFieldColors(),
            )
            // This button is disabled while loading or when the email is blank. isBlank treats
            // whitespace-only input like empty input, so an email of "  " keeps the button off.
            MinimalButton(
                "ПОЛУЧИТЬ КОД",
                MinimalGlyphType.Download,
                actions.onRequestEmailCode,
                enabled = !state.loading && !state.email.isBlank(),
                primary = false,
            )
            OutlinedTextField(
                value = state.code,
                onValueChange = actions.onCodeChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Код") },
                singleLine = true,
                shape = MinimalShape,
                colors = minimalTextFieldColors(),
            )
            // Sign-in needs both email and code to be non-blank and no load in progress, so it
            // cannot fire before a code has been typed. Unlike the request button, it leaves
            // primary at its default.
            MinimalButton(
                "ВОЙТИ",
                MinimalGlyphType.Check,
                actions.onVerifyEmail,
                enabled = !state.loading && !state.email.isBlank() && !state.code.isBlank(),
            )
        } else {
            // This text replaces all four inputs when emailEnabled is false.
            Text(
                text = "Email-вход сейчас недоступен. Используйте Telegram.",
                color = VeilMuted,
                fontSize = 13.sp,
            )
        }
    }
}
