/*
 * Renders the email sign-in panel as a lazy-list item. The shared mode holder and the state's
 * emailEnabled flag both gate the form: the fields and buttons appear only when mode is "email"
 * and email sign-in is enabled, and otherwise a notice points the user to Telegram. Each keystroke
 * goes out through the action callbacks, and the field shows the value read back from state, so
 * the text changes only when the state is updated.
 */
package com.calmeto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.calmeto.app.ui.theme.VeilCyan
import com.calmeto.app.ui.theme.VeilMuted

internal class AuthScreenCredentialsItem(
    private val state: MainUiState,
    private val actions: UiActions,
    private val mode: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GlassPanel {
            // Reading mode.value during composition subscribes this panel to it, so a mode change
            // made elsewhere recomposes it.
            if (mode.value == "email" && state.emailEnabled) {
                OutlinedTextField(
                    value = state.email,
                    onValueChange = actions.onEmailChange,
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                    colors = textFieldColors(),
                )
                // Requesting a code is blocked while a request is loading or the email is blank,
                // and whitespace-only input counts as blank.
                PrimaryButton(
                    "Получить код",
                    Icons.Outlined.Email,
                    actions.onRequestEmailCode,
                    !state.loading && state.email.isNotBlank(),
                    VeilCyan
                )
                OutlinedTextField(
                    value = state.code,
                    onValueChange = actions.onCodeChange,
                    label = { Text("Код из письма") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = textFieldColors(),
                )
                // Signing in also needs a non-blank code, so both fields must be filled and
                // nothing can be loading.
                PrimaryButton(
                    "Войти",
                    Icons.Outlined.PowerSettingsNew,
                    actions.onVerifyEmail,
                    !state.loading && state.email.isNotBlank() && state.code.isNotBlank()
                )
            } else {
                Text(
                    "Email-вход сейчас недоступен. Используйте Telegram.",
                    color = VeilMuted,
                    fontSize = 14.sp
                )
            }
        }
    }
}
