/*
 * Lists the account's devices under a header naming the current one, or shows a sync note when
 * there are none.
 */
package com.calmeto.app.ui.minimal

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calmeto.app.UiActions
import com.calmeto.app.data.MobileAccountResponse
import com.calmeto.app.ui.theme.VeilMuted as veilMuted

internal class MinimalDevicesItems(
    private val account: MobileAccountResponse?,
    private val actions: UiActions,
) {
    @Composable
    fun Content() {
        // A null account and a null device list both become an empty list, so the sync note covers
        // both cases.
        val devices = account?.devices.orEmpty()
        if (devices.isNotEmpty()) {
            // If no device is flagged current, the header uses a generic phrase and every row
            // receives null as the current device.
            val currentDevice = devices.firstOrNull { it.isCurrent }
            Text(
                "Вы управляете сеансами с: ${currentDevice?.name ?: "этого Android-устройства"}",
                color = veilMuted,
                fontSize = 12.sp,
            )
            devices.forEach { device ->
                MinimalDeviceRow(device, actions.onRenameDevice, currentDevice, actions.onRevokeDevice)
            }
        } else {
            Text(
                "Список появится после следующей синхронизации аккаунта.",
                color = veilMuted,
                fontSize = 12.sp,
            )
        }
    }
}
