/*
 * Runs one of two VPN cores for the service. Configs that Awg31Config accepts run on Awg31Bridge;
 * all others run on SingBoxBridge. The awg field holds the active AWG engine, and when it is null
 * the running state and traffic come from sing-box. start first stops both cores and waits for the
 * old AWG engine to end. Any failure is reported as one of a fixed set of error markers.
 */
package com.calmeto.app.vpn

import com.calmeto.app.vpn.awg.Awg31Bridge
import com.calmeto.app.vpn.awg.Awg31Config
import java.util.concurrent.CancellationException

class VpnEngineController(private val service: SatrixVpnService) {
    @Volatile private var awg: Awg31Bridge? = null
    val isAwg: Boolean get() = awg != null
    val isRunning: Boolean get() = awg?.isRunning ?: SingBoxBridge.isRunning()
    fun trafficSnapshot(): CoreTrafficMonitor.Snapshot? = awg?.trafficSnapshot()
        ?: if (awg == null) SingBoxBridge.trafficSnapshot() else null
    fun closeTun() { awg?.closeTun(); SingBoxBridge.closeTun() }

    /**
     * The field is cleared before close, so readers see no engine while it shuts down. sing-box is
     * stopped whether or not AWG was active.
     */
    fun stop(): Result<Unit> {
        val previous = awg
        awg = null
        previous?.close()
        return SingBoxBridge.stop()
    }

    suspend fun start(config: String, stillWanted: () -> Boolean): Result<Unit> {
        return try {
            // The old engine is captured before stop clears the field, so its termination can
            // still be awaited.
            val previous = awg
            stop().getOrThrow()
            previous?.awaitTermination()
            if (!stillWanted()) throw IllegalStateException("connection_cancelled")
            if (!Awg31Config.accepts(config)) {
                // Non-AWG profiles run on the sing-box core.
                return SingBoxBridge.start(service, config, stillWanted)
            }
            val engine = Awg31Bridge(service)
            // The engine is stored before start, so if start fails, stop in the catch closes it.
            awg = engine
            engine.start(config, stillWanted)
            Result.success(Unit)
        } catch (error: CancellationException) {
            stop()
            throw error
        } catch (error: Exception) {
            stop()
            val marker = error.message.orEmpty()
            val safe = setOf(
                "vpn_permission_missing",
                "connection_cancelled",
                "underlying_network_unavailable",
                "awg31_handshake_timeout",
                "invalid_awg31_profile",
            )
            Result.failure(IllegalStateException(marker.takeIf { it in safe } ?: "vpn_engine_start_failed"))
        }
    }
}
