/*
 * A periodic background job that, with research consent version 1 and a captured session lease,
 * registers the device's current state with the research API. When the server returns a task and
 * the build's isolated probe is validated, it runs that probe over the underlying non-VPN network
 * and reports the measurement. doWork gathers state through device, runs the probe through
 * outcome, which watches core traffic and session changes every 2 s, and converts the probe's
 * Bundle with measurement. Apart from rethrown cancellation, every path returns success.
 */
package com.calmeto.app.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Bundle
import android.os.PowerManager

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.calmeto.app.BuildConfig
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.ResearchDeviceBody
import com.calmeto.app.data.ResearchMeasurementBody
import com.calmeto.app.data.ResearchRequest
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.detectCarrierLabel
import com.calmeto.app.data.ResearchTask
import com.calmeto.app.data.SessionTokenLease
import com.calmeto.app.vpn.SingBoxBridge
import com.calmeto.app.vpn.VpnStateStore
import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

class NetworkResearchWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val settings = AppSettings(applicationContext)
        // Without research consent or a session nothing is sent.
        if (settings.researchConsentVersion != 1) return Result.success()
        // The lease is captured once: its token authorises both calls, and outcome checks it
        // against the live session token on every poll.
        val lease = SessionTokenLease.capture(settings.sessionToken) ?: return Result.success()
        val manager = applicationContext.getSystemService(ConnectivityManager::class.java)
        // The network is resolved once, before registering. outcome compares later lookups to this
        // same value, so a network switch in between aborts the probe.
        val network = manager?.let(::underlying)
        val api = SatrixApi(settings, applicationContext)
        try {
            val response = api.research(
                ResearchRequest("register", settings.deviceInstallId, 1, device(settings, manager, network)),
                lease.token,
            )
            // A task is measured only by a build whose isolated probe has been validated.
            val task = response.task?.takeIf { BuildConfig.RESEARCH_ISOLATION_VALIDATED } ?: return Result.success()
            // A missing underlying network or an aborted probe ends the run without sending a
            // result.
            val result = outcome(lease, settings, manager, network ?: return Result.success(), task) ?: return Result.success()
            api.research(ResearchRequest("result", settings.deviceInstallId, 1, result = result.measurement()), lease.token)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the worker stops instead of being swallowed by the
            // generic catch below.
            throw error
        } catch (_: Exception) {
            // The next periodic run registers again.
        }
        return Result.success()
    }

    private fun device(settings: AppSettings, manager: ConnectivityManager?, network: Network?): ResearchDeviceBody {
        val battery = applicationContext.getSystemService(BatteryManager::class.java)
        // Capabilities stay null when there is no manager or no network, which makes networkKind
        // "unknown".
        val capabilities = network?.let { manager?.getNetworkCapabilities(it) }
        // A missing BatteryManager reports batteryPercent as -1.
        return ResearchDeviceBody(
            installationId = settings.deviceInstallId,
            consentVersion = 1,
            appVersion = BuildConfig.VERSION_NAME,
            capabilities = listOf("registration"),
            engineBuildId = BuildConfig.LIBBOX_BUILD_ID,
            profileVersion = 1,
            batteryPercent = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1,
            charging = battery?.isCharging == true,
            metered = manager?.isActiveNetworkMetered == true,
            vpnActive = VpnStateStore.isActive,
            activity = if (applicationContext.getSystemService(PowerManager::class.java)?.isInteractive == true) "interactive" else "idle",
            isolatedProbeReady = BuildConfig.RESEARCH_ISOLATION_VALIDATED,
            networkKind = when {
                capabilities == null -> "unknown"
                // Wi-Fi is tested before cellular, so a network carrying both transports is
                // reported as "wifi".
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                else -> "other"
            },
            operator = detectCarrierLabel(applicationContext) ?: "unknown",
        )
    }

    /**
     * Absent keys fall back to Bundle defaults: empty strings for taskId and udp via orEmpty, and
     * 0 or false for the rest.
     */
    private fun Bundle.measurement() = ResearchMeasurementBody(
        getString("taskId").orEmpty(), getInt("code"), getBoolean("handshake"), getBoolean("authenticated"),
        getBoolean("tcp"), getString("udp").orEmpty(), getLong("bytes"), getLong("elapsedMs"), getLong("latencyMs"),
    )

    // Runs the probe while polling every 2 s; aborts it when the core is busy, its state is unknown,
    // the session or consent changed, or the underlying network moved away.
    internal suspend fun outcome(
        lease: SessionTokenLease,
        settings: AppSettings,
        manager: ConnectivityManager?,
        network: Network,
        task: ResearchTask,
    ): Bundle? = coroutineScope {
        val probe = async {
            IsolatedProbeClient(applicationContext).run(task, network, settings.baseUrl)
        }
        // The first snapshot is taken before the first poll, so every rate covers one interval of
        // about 2 s.
        var before = SingBoxBridge.trafficSnapshot()
        while (!probe.isCompleted) {
            delay(2000L)
            val after = SingBoxBridge.trafficSnapshot()
            // Missing snapshots count as unknown only while the core runs. With the core stopped,
            // both coreUnknown and busy stay false.
            val coreUnknown = SingBoxBridge.isRunning() && (before == null || after == null)
            // More than 32 KiB/s of combined traffic through the core counts as busy.
            val busy = before != null && after != null && after.epoch == before.epoch &&
                after.atMs > before.atMs &&
                (after.received - before.received + (after.sent - before.sent)) * 1000 /
                (after.atMs - before.atMs) > 32768L
            // Busy compares only snapshots from the same epoch with advancing time. For example,
            // 40000 bytes received plus 30000 sent over 2000 ms gives 70000*1000/2000 = 35000,
            // which exceeds 32768. The underlying network is looked up again on each poll and
            // compared by equality.
            if (coreUnknown || busy || !lease.isCurrent(settings.sessionToken) ||
                settings.researchConsentVersion != 1 || underlying(manager!!) != network
            ) {
                // cancelAndJoin waits for the probe to finish cancelling, so it does not outlive
                // this scope.
                probe.cancelAndJoin()
                return@coroutineScope null
            }
            // The window rolls forward, so a busy burst is judged only against the previous poll.
            before = after
        }
        // Exceptions thrown by the probe surface here and reach the catch in doWork.
        probe.await()
    }

    // The active non-VPN network, otherwise the first non-VPN internet network, preferring Wi-Fi.
    internal fun underlying(manager: ConnectivityManager): Network? {
        // The active network is kept only when its capabilities are known and lack VPN transport.
        // Null capabilities fall through to the search below.
        manager.activeNetwork?.takeIf { network ->
            manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false
        }?.let { return it }
        // Wi-Fi scores 1 and any other network 0. maxByOrNull keeps the first of equal scores, so
        // the result is the first Wi-Fi match, otherwise the first match, or null when none
        // qualifies.
        return manager.allNetworks.filter { network ->
            val capabilities = manager.getNetworkCapabilities(network)
            capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }.maxByOrNull { network ->
            if (manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) 1 else 0
        }
    }
}
