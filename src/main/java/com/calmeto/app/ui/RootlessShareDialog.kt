/*
 * Shows a dialog built from the shared rootless-share status, which it only reads and never
 * changes. Starting and stopping are passed to the caller's callbacks, and the dialog updates when
 * the status flow emits again. The phase decides which progress text or connection details appear,
 * and whether the main button stops or starts sharing. A local toggle hides or shows the
 * credentials.
 */
package com.calmeto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.calmeto.app.vpn.RootlessShareConfig
import com.calmeto.app.vpn.RootlessShareStatus

/**
 * Dialog for rootless sharing of the VPN over a local Wi-Fi network and an HTTP proxy.
 */
@Composable
fun RootlessShareDialog(
    onDismiss: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    // collectAsState recomposes the dialog on every emission from the shared status flow, so new
    // phases appear here only after whatever onStart or onStop triggers updates that flow.
    val state by RootlessShareStatus.state.collectAsState()
    // remember keeps the toggle across recompositions, but it resets to hidden each time the
    // dialog leaves composition.
    var showPasswords by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Поделиться Wi-Fi с устройствами") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Телефон создаст локальную Wi-Fi-сеть. На принимающем устройстве " +
                        "настройте HTTP-прокси: через VPN будут работать приложения, " +
                        "которые его поддерживают. Игры и приложения без поддержки прокси " +
                        "этим способом не подключаются.",
                )
                Text(
                    "Обычную точку доступа Android включать не нужно. " +
                        "При запуске раздачи VPN кратко переподключится.",
                )
                // An optional message appears in every phase, above the phase-specific lines.
                state.message?.let { Text(it) }
                // This when has no else branch, so any phase other than the three listed adds no
                // lines.
                when (state.phase) {
                    "starting" -> Text("Android создаёт сеть…")
                    "connecting" -> Text("Подключаем прокси через VPN…")
                    "active" -> {
                        Text("Wi-Fi: ${state.wifiName}")
                        // Only the Wi-Fi password and the two proxy credentials are masked; the
                        // network name and proxy address are always shown.
                        Text("Пароль Wi-Fi: ${if (showPasswords) state.wifiPassword else "••••••••"}")
                        // The port comes from the fixed config constant, not from the status
                        // state.
                        Text("Прокси HTTP: ${state.proxyAddress}:${RootlessShareConfig.PORT}")
                        Text("Логин прокси: ${if (showPasswords) state.proxyUser else "••••••••"}")
                        Text("Пароль прокси: ${if (showPasswords) state.proxyPassword else "••••••••"}")
                        TextButton(onClick = { showPasswords = !showPasswords }) {
                            Text(if (showPasswords) "Скрыть пароли" else "Показать пароли")
                        }
                        Text(
                            "Пароли действуют только для этой раздачи. Для всего трафика " +
                                "устройства, включая UDP, используйте CALMETO на нём.",
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (state.phase in setOf(
                    "starting",
                    "connecting",
                    "active",
                )
            ) {
                // These are the same three phases as the when above, so any other phase shows the
                // start button.
                TextButton(onClick = onStop) { Text("Остановить раздачу") }
            } else {
                TextButton(onClick = onStart) { Text("Создать точку доступа") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
    )
}
