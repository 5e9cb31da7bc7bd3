/*
 * Renders a rename button that opens a dialog for editing a device's display name and hands the
 * trimmed draft to a suspending callback. Remembered state drives it: open shows the dialog, name
 * holds the draft, busy locks the field and buttons during a save, and error replaces the hint and
 * marks the field invalid. The dialog closes only after a successful save; a failure keeps it open
 * with the draft intact for a retry.
 */
package com.calmeto.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.calmeto.app.data.ClientDeviceSummary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun DeviceNameEditor(
    device: ClientDeviceSummary,
    onRename: suspend (String, String) -> Unit,
) {
    // Keyed on device.key, so switching to another device resets the dialog to closed.
    var open by remember(device.key) { mutableStateOf(false) }
    // The draft resets whenever the key or stored name changes, and a null name starts as an empty
    // string.
    var name by remember(device.key, device.name) { mutableStateOf(device.name.orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    TextButton(
        onClick = {
            open = true
            error = null
        },
    ) { Text("Переименовать") }

    if (open) {
        AlertDialog(
            onDismissRequest = { if (!busy) open = false },
            title = { Text("Имя устройства") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        if (it.length <= 60) {
                            // The new value is accepted or rejected whole, so a paste that would
                            // make the text 61 characters leaves the draft unchanged.
                            name = it
                        }
                    },
                    enabled = !busy,
                    singleLine = true,
                    label = { Text("Например: Рабочий ноутбук") },
                    supportingText = {
                        Text(error ?: "Оставьте пустым, чтобы показать короткий идентификатор")
                    },
                    isError = error != null,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // Trimming turns "  Laptop " into "Laptop", and an all-space draft
                                // into an empty string.
                                onRename(device.key, name.trim())
                                open = false
                            } catch (cause: CancellationException) {
                                // Cancellation must propagate instead of being shown as an error.
                                throw cause
                            } catch (_: Exception) {
                                // Any other exception lands here, leaving the dialog open so the
                                // user can retry.
                                error = "Не удалось сохранить. Проверьте интернет и повторите."
                            } finally {
                                // Runs on success, failure and cancellation alike, so the controls
                                // always unlock.
                                busy = false
                            }
                        }
                    },
                ) { Text(if (busy) "Сохраняем…" else "Сохранить") }
            },
            dismissButton = {
                TextButton(
                    enabled = !busy,
                    onClick = { open = false },
                ) { Text("Отмена") }
            },
        )
    }
}
