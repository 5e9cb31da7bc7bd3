/*
 * Shows a session-revoke button for one device and a confirmation dialog that runs the suspend
 * onRevoke with the device key. Dialog, busy and error state are keyed to device.key, so they
 * reset when another device is passed in. While the call runs, the dialog cannot be dismissed and
 * its buttons are disabled. Success closes the dialog, and failure keeps it open with a message.
 */
package com.calmeto.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import com.calmeto.app.data.ClientDeviceSummary
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun DeviceSessionAction(device: ClientDeviceSummary, currentDevice: ClientDeviceSummary?, onRevoke: suspend (String) -> Unit) {
    var open by remember(device.key) { mutableStateOf(false) }
    var busy by remember(device.key) { mutableStateOf(false) }
    var error by remember(device.key) { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so a running revoke is cancelled when the composable
    // leaves.
    val scope = rememberCoroutineScope()
    // If there is no name, the label is the platform plus the key's last four characters, so
    // platform "Android" with key "ab12cd34" gives "Android · cd34".
    val name = device.name ?: "${device.platform} · ${device.key.takeLast(4)}"
    val actor = currentDevice?.let { it.name ?: "${it.platform} · ${it.key.takeLast(4)}" } ?: "текущий телефон"
    if (device.canRevoke) TextButton({ open = true; error = null }) { Text("Завершить сеансы") } else Text("Нет привязанных активных сеансов")
    // Dismissal is ignored while busy, so the dialog stays open until the request settles.
    if (open) AlertDialog(onDismissRequest = { if (!busy) open = false }, title = { Text(if (device.isCurrent) "Выйти на этом устройстве?" else "Завершить сеансы устройства?") }, text = { Column {
        Text("Вы выполняете действие с: $actor.\nУстройство для выхода: $name.")
        Text(if (device.isCurrent) "Вы выйдете из приложения на этом телефоне, VPN отключится. Потребуется новый вход." else "На выбранном устройстве потребуется новый вход. Ваш текущий сеанс сохранится.")
        Text("Баланс и подписка сохранятся.")
        error?.let { Text(it) }
    } }, confirmButton = { TextButton(enabled = !busy, onClick = { busy = true; error = null; scope.launch {
        // Cancellation is rethrown so that leaving the screen does not show an error, and finally
        // clears busy on every outcome.
        try { onRevoke(device.key); open = false } catch (e: CancellationException) { throw e } catch (_: Exception) { error = "Не удалось завершить сеансы. Обновите список и повторите." } finally { busy = false }
    } }) { Text(if (busy) "Завершаем…" else "Завершить сеансы") } }, dismissButton = { TextButton(enabled = !busy, onClick = { open = false }) { Text("Отмена") } })
}
