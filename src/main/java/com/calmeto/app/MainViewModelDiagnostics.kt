/*
 * Builds a device network report and tells the inspector whether this app's VPN counts as
 * connected, judged from the UI connection status.
 */
package com.calmeto.app

import com.calmeto.app.data.DeviceNetworkReport
import com.calmeto.app.data.inspectDeviceNetwork

internal suspend fun MainViewModel.deviceNetworkReport(): DeviceNetworkReport {
    val vpnActive = _state.value.status == ConnectionStatus.Connected
    return inspectDeviceNetwork(getApplication(), appVpnConnected = vpnActive)
}
