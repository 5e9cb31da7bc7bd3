/*
 * Renders the password sign-in card as a lazy-list item. It shows the login and password held in
 * MainUiState and sends each edit and the submit tap to the matching UiActions callbacks, keeping
 * no state of its own. Because the fields are controlled, their text changes only after the caller
 * updates state from those callbacks.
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calmeto.app.MainUiState
import com.calmeto.app.UiActions
import com.calmeto.app.ui.theme.VeilBorder
import com.calmeto.app.ui.theme.VeilSoft
import com.calmeto.app.ui.theme.VeilSurface

@Composable
internal fun LazyItemScope.MinimalAuthFormItem(
    state: MainUiState,
    actions: UiActions,
) {
    // Background and border use the same MinimalShape before padding is applied, so the fill and
    // the outline share one shape and the 18dp inset sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(VeilSurface, MinimalShape)
            .border(1.dp, VeilBorder, MinimalShape)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "ВХОД ПО ПАРОЛЮ",
            color = VeilSoft,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.3.sp
        )
        // A full-width strip 1dp high, filled with the border colour, serves as a divider under
        // the header.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(VeilBorder))
        OutlinedTextField(
            value = state.login,
            onValueChange = actions.onLoginChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(MinimalStrings.LOGIN_OR_EMAIL) },
            singleLine = true,
            shape = MinimalShape,
            colors = minimalTextFieldColors(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        // The masking only changes what is drawn on screen; onPasswordChange still receives the
        // plain text, which is kept in state.password.
        OutlinedTextField(
            value = state.password,
            onValueChange = actions.onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(MinimalStrings.PASSWORD) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            shape = MinimalShape,
            colors = minimalTextFieldColors(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        // The button is enabled only when nothing is loading and both fields contain a
        // non-whitespace character. For example, a password of three spaces keeps it disabled.
        MinimalButton(
            text = "ВОЙТИ ПО ПАРОЛЮ",
            glyph = MinimalGlyphType.Check,
            onClick = actions.onPasswordLogin,
            enabled = !state.loading &&
                state.login.isNotBlank() &&
                state.password.isNotBlank()
        )
    }
}
