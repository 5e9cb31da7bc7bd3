/*
 * Stops the engine only if the given generation is still current, checked under the operation
 * mutex.
 */
package com.calmeto.app.vpn

import kotlinx.coroutines.sync.withLock

internal suspend fun SatrixVpnService.stopEngineIfCurrent(generation: Int) {
    SatrixVpnService.vpnOperationMutex.withLock {
        if (generation == SatrixVpnService.operationGeneration.get()) {
            engine.stop()
        }
    }
}
