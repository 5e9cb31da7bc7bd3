/*
 * Renders the devices part of a profile column: a heading row, an update-check button with its
 * status line and optional update card, then one row per account device. Everything shown is read
 * from MainUiState and the nullable account, and every click is passed straight to a UiActions
 * callback, so the composable keeps no state of its own and simply redraws when that state
 * changes.
 */
package com.calmeto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calmeto.app.data.MobileAccountResponse
import com.calmeto.app.ui.theme.VeilCyan as veilCyan
import com.calmeto.app.ui.theme.VeilMuted as veilMuted
import com.calmeto.app.ui.theme.VeilText as veilText

@Composable
fun ColumnScope.ProfileDevicesSection(
    state: MainUiState,
    actions: UiActions,
    account: MobileAccountResponse?
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Outlined.Devices, null, tint = veilCyan)
        Text("Устройства", color = veilText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
    // Label and enabled flag both come from updateChecking, so while a check runs the button reads
    // "Проверяем…" and cannot start a second check.
    PrimaryButton(
        if (state.updateChecking) "Проверяем…" else "Проверить обновление",
        Icons.Outlined.Refresh,
        actions.onCheckUpdate,
        enabled = !state.updateChecking,
        color = veilCyan
    )
    state.updateCheckMessage?.let { message -> Text(message, color = veilMuted, fontSize = 13.sp) }
    // The card appears only while appUpdate is non-null; choosing later goes to onDismissUpdate.
    state.appUpdate?.let { update ->
        UpdateAvailableCard(
            update = update,
            busy = state.updateBusy,
            download = state.updateDownload,
            onInstall = actions.onInstallUpdate,
            onLater = actions.onDismissUpdate
        )
    }

    // A null account and an account with no devices both end up in the placeholder branch.
    val devices = account?.devices ?: emptyList()
    if (devices.isEmpty()) {
        Text(
            "Список появится после следующей синхронизации аккаунта.",
            color = veilMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    } else {
        // currentDevice is the first entry with isCurrent set, so every row gets the same value;
        // it is null when no entry is current.
        devices.forEach { device ->
            AccountDeviceRow(
                summary = device,
                currentDevice = devices.firstOrNull { it.isCurrent },
                onRename = actions.onRenameDevice,
                onRevoke = actions.onRevokeDevice
            )
        }
    }
}
