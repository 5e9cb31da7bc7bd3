/*
 * Runs a 30-second health check loop for one operation generation, ending when a newer generation
 * starts, session authorization fails, or the tunnel looks down twice in a row, in which case it
 * starts a background reconnect.
 */
package com.calmeto.app.vpn

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun SatrixVpnService.healthMonitorLoop(generation: Int) {
    var failureCount = 0
    var iteration = 0
    while (true) {
        if (generation != SatrixVpnService.operationGeneration.get()) return
        delay(30_000)
        if (!checkSessionAuthorization(generation, false)) return
        iteration += 1
        // Every tenth check refreshes the cached routes, kept only if the session token is unchanged.
        if (iteration % 10 == 0) {
            val authToken = settings.sessionToken
            if (authToken != null) {
                val result = runCatching {
                    api.routes(detectNetworkKind(), operator = null, device = null, sessionToken = authToken)
                }.getOrNull()
                if (authToken == settings.sessionToken && result != null && result.ok) {
                    settings.cachedRoutes = result.routes
                }
            }
        }
        // Healthy means the engine runs and validateInternet returns true within 12 seconds; a
        // timeout yields null, which counts as failure.
        val tunnelHealthy = engine.isRunning &&
            withTimeoutOrNull(12_000) { validateInternet() } == true
        failureCount = if (tunnelHealthy) 0 else failureCount + 1
        // Failures must be consecutive: fail, fail reaches 2 and reconnects, while fail, pass,
        // fail resets to 0 and then reaches only 1.
        if (failureCount >= 2) {
            reconnectInBackground()
            return
        }
    }
}
