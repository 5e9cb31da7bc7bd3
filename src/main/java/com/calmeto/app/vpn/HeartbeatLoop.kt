/*
 * Sends a "heartbeat" session event every 30 seconds until the coroutine is cancelled.
 */
package com.calmeto.app.vpn

import kotlinx.coroutines.delay

internal suspend fun SatrixVpnService.heartbeatLoop() {
    delay(30_000)
    while (true) {
        sendConnectionSessionEvent("heartbeat")
        delay(30_000)
    }
}
