/*
 * Stops the engine under the shared operation mutex, then, unless a newer operation generation
 * started meanwhile, publishes the paused state, ends the connection session and shows a paused
 * foreground notification.
 */
package com.calmeto.app.vpn

import kotlinx.coroutines.sync.withLock

internal suspend fun SatrixVpnService.pauseVpnSession(generation: Int, routeTitle: String?) {
    SatrixVpnService.vpnOperationMutex.withLock { engine.stop() }
    if (generation != SatrixVpnService.operationGeneration.get()) return
    publishState("paused", null, routeTitle)
    recordTelemetry("mobile_vpn_paused")
    endConnectionSession("paused")
    startForeground(
        SatrixVpnService.NOTIFICATION_ID,
        notification(
            "CALMETO на паузе",
            routeTitle ?: "Маршрут временно выключен",
            "paused",
        ),
    )
    updateTile()
}
