/*
 * Holds the VPN state for the whole process as string constants, together with a reason and a
 * route title. update writes all three fields. resolveState reconciles the live state with the
 * persisted settings and with whether an engine is running, and it writes corrections back to
 * both.
 */
package com.calmeto.app.vpn

import com.calmeto.app.data.AppSettings

object VpnStateStore {
    const val CONNECTING = "connecting"
    const val VERIFYING = "verifying"
    const val CONNECTED = "connected"
    const val PAUSED = "paused"
    const val DISCONNECTED = "disconnected"
    const val CORE_MISSING = "core_missing"

    /**
     * Each field is volatile but written separately, so a reader may see values from two different
     * updates.
     */
    @Volatile var state: String = DISCONNECTED
        private set
    @Volatile var reason: String? = null
        private set
    @Volatile var routeTitle: String? = null
        private set

    /**
     * By default the route title is kept and the reason is cleared.
     */
    fun update(
        nextState: String,
        nextReason: String? = null,
        nextRouteTitle: String? = routeTitle,
    ) {
        state = nextState
        reason = nextReason
        routeTitle = nextRouteTitle
    }

    val isActive: Boolean
        get() = state == CONNECTING || state == VERIFYING || state == CONNECTED

    val isPaused: Boolean
        get() = state == PAUSED

    /**
     * Example: if the live state is DISCONNECTED and the persisted state is CONNECTED, the result
     * is CONNECTED when an engine runs. When no engine runs, the result is DISCONNECTED and the
     * settings are reset.
     */
    fun resolveState(settings: AppSettings, keepConnecting: Boolean = false): String {
        val currentState = state
        val persisted = settings.lastVpnState
        val bridgeRunning = SingBoxBridge.isRunning() || SatrixVpnService.engineRunning()
        // Live state wins over persisted. CONNECTED and VERIFYING count only while an engine
        // (SingBoxBridge or the AWG bridge) runs; CONNECTING, PAUSED and CORE_MISSING count regardless.
        val resolved = when {
            currentState == CONNECTED && bridgeRunning -> CONNECTED
            currentState == VERIFYING && bridgeRunning -> VERIFYING
            currentState == CONNECTING -> CONNECTING
            currentState == PAUSED -> PAUSED
            currentState == CORE_MISSING -> CORE_MISSING
            persisted == CONNECTED && bridgeRunning -> CONNECTED
            persisted == VERIFYING && bridgeRunning -> VERIFYING
            persisted == PAUSED -> PAUSED
            persisted == CORE_MISSING -> CORE_MISSING
            keepConnecting -> CONNECTING
            else -> DISCONNECTED
        }
        // Only a stale persisted active state is cleared. A persisted PAUSED or CORE_MISSING is
        // returned as is.
        if (
            resolved == DISCONNECTED &&
            persisted in setOf(CONNECTED, CONNECTING, VERIFYING)
        ) {
            settings.lastVpnState = DISCONNECTED
            settings.lastVpnReason = null
            update(DISCONNECTED, null, settings.lastVpnRouteTitle)
        } else if (resolved == CONNECTED && currentState == DISCONNECTED) {
            update(CONNECTED, null, settings.lastVpnRouteTitle)
        }
        return resolved
    }
}
