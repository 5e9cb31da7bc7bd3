/*
 * Runs a periodic full network check and reports it as one telemetry event. runDiagnostics probes
 * baseline sites, probes sites through the tunnel when it may, takes an optional download sample,
 * and probes cached route endpoints. The counts are folded into one anomaly code and a metrics
 * record. That record is then enqueued, flushed and marked completed under the session lease
 * captured at the start. doWork turns any failure except cancellation into a retry.
 */
package com.calmeto.app.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.data.SessionTokenLease
import com.calmeto.app.data.inspectDeviceNetwork
import com.calmeto.app.telemetry.TelemetryReporter
import com.calmeto.app.vpn.InternetProbe
import com.calmeto.app.vpn.RouteProbe
import com.calmeto.app.vpn.SingBoxBridge
import com.calmeto.app.vpn.TrafficActivityPolicy
import com.calmeto.app.vpn.VpnStateStore
import com.calmeto.app.vpn.shouldRunProcessScopedVpnInternetProbe
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

class FullDiagnosticsWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return try {
            runDiagnostics()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            Result.retry()
        }
    }

    private suspend fun runDiagnostics(): Result {
        val settings = AppSettings(applicationContext)
        // With no session token to lease there is nothing to report, so the job succeeds rather
        // than retrying forever.
        val lease = SessionTokenLease.capture(settings.sessionToken) ?: return Result.success()
        val telemetry = TelemetryReporter(applicationContext, settings)
        val running = SingBoxBridge.isRunning()
        val observedState = VpnStateStore.resolveState(settings)
        val device = inspectDeviceNetwork(applicationContext, running)
        val probe = InternetProbe(applicationContext, settings.baseUrl)
        val baseline = probe.probeDefaultSites()
        // Tunnel-side probes run only while the tunnel runs and the split-tunnel mode allows a
        // process-scoped probe; otherwise vpn stays empty and every VPN-based rule below is
        // skipped.
        val shouldProbeVpn = running && shouldRunProcessScopedVpnInternetProbe(settings.splitTunnelMode)
        val vpn = if (shouldProbeVpn) probe.probeVpnSites() else emptyList()
        val firstTraffic = SingBoxBridge.trafficSnapshot()
        // Wait so that traffic activity can be compared before a heavy probe.
        if (shouldProbeVpn && firstTraffic != null) delay(15_000)
        // Without the wait, the second snapshot is read right after the first, so the policy sees
        // two near-simultaneous readings.
        val heavyProbeAllowed = TrafficActivityPolicy.permitsHeavyProbe(
            firstBytes = firstTraffic,
            secondBytes = SingBoxBridge.trafficSnapshot(),
        )
        // The download sample needs a reachable site through the tunnel; if it is skipped,
        // downlink is null and all download metrics are null too.
        val downlink = if (
            shouldProbeVpn &&
            heavyProbeAllowed &&
            vpn.any { it.reachable }
        ) {
            probe.probeVpnDownlinkSample()
        } else {
            null
        }
        // Lower priority values are probed first, and at most MAX_ROUTES are probed; later counts
        // and the route lookup use only this slice.
        val routes = settings.cachedRoutes.sortedBy { it.priority }.take(MAX_ROUTES)
        val routeProbes = RouteProbe(applicationContext).probeAll(routes)

        val sourceDeviceReachable = baseline.count { it.reachable }
        val sourceRouteReachable = vpn.count { it.reachable }
        val endpointReachable = routeProbes.count { it.reachable }
        // The first matching rule wins, so the order sets precedence: if every baseline site
        // fails, that code is reported even when a captive portal is also seen. Empty probe lists
        // never match the unreachable rules.
        val anomalyCode = when {
            baseline.isNotEmpty() && sourceDeviceReachable == 0 -> "device_baseline_internet_unreachable"
            shouldProbeVpn && vpn.isNotEmpty() && sourceRouteReachable == 0 -> "route_internet_unreachable"
            shouldProbeVpn && heavyProbeAllowed && sourceRouteReachable > 0 && !probe.isSustainedSample(downlink) -> "route_sustained_download_failed"
            device.captivePortal -> "device_captive_portal"
            device.otherVpn -> "device_other_vpn_detected"
            !device.automaticTime -> "device_automatic_time_disabled"
            routes.isNotEmpty() && endpointReachable == 0 -> "route_endpoints_unreachable"
            else -> null
        }

        // When the last used route is not among the probed routes, the stored id, region and kind
        // are sent instead.
        val lastRoute = routes.firstOrNull { it.id == settings.lastVpnRouteId }
        // endpointTcpMs is the median of the known latencies: sizes 3 and 4 give indices 1,1 and
        // 1,2, so [10,20,30,50] gives (20+30)/2 = 25. Site latencies use the tunnel results when
        // any exist, else the baseline ones.
        val event = telemetry.event(
            eventType = "mobile_full_diagnostics_completed",
            networkKind = detectNetworkKind(applicationContext),
            routeId = lastRoute?.id ?: settings.lastVpnRouteId,
            routeRegion = lastRoute?.region ?: settings.lastVpnRouteRegion,
            routeKind = lastRoute?.kind ?: settings.lastVpnRouteKind,
            transportId = settings.lastVpnTransportId,
            selectionReason = "scheduled_12h",
            splitTunnelMode = settings.splitTunnelMode.name,
            selectedAppCount = settings.splitTunnelPackages.size,
            metrics = MobileTelemetryMetrics(
                routeCount = routes.size,
                reachableCount = endpointReachable,
                endpointTcpMs = routeProbes.mapNotNull { it.latencyMs }.sorted()
                    .let { if (it.isEmpty()) null else (it[(it.size - 1) / 2] + it[it.size / 2]) / 2 },
                internetProbeOkCount = sourceDeviceReachable + sourceRouteReachable,
                internetProbeFailedCount = (baseline.size - sourceDeviceReachable) + (vpn.size - sourceRouteReachable),
                baselineInternetOkCount = sourceDeviceReachable,
                vpnInternetOkCount = if (shouldProbeVpn) sourceRouteReachable else null,
                downloadProbeBytes = downlink?.bytes,
                downloadProbeMs = downlink?.durationMs,
                downlinkKbps = downlink?.kbps,
                googleProbeMs = (vpn.takeIf { it.isNotEmpty() } ?: baseline).firstOrNull { it.key == "google" }?.latencyMs,
                yandexProbeMs = (vpn.takeIf { it.isNotEmpty() } ?: baseline).firstOrNull { it.key == "yandex" }?.latencyMs,
                vkProbeMs = (vpn.takeIf { it.isNotEmpty() } ?: baseline).firstOrNull { it.key == "vk" }?.latencyMs,
                queueSize = telemetry.queueSize(),
                validatedNetwork = device.validated,
                captivePortal = device.captivePortal,
                privateDns = device.privateDns,
                hasIpv4 = device.hasIpv4,
                hasIpv6 = device.hasIpv6,
                networkMtu = device.mtu,
                otherVpn = device.otherVpn,
                automaticTime = device.automaticTime,
                vpnActive = running,
                vpnState = observedState,
                diagnosticFindingCount = device.findings.size,
            ),
            errorCode = anomalyCode,
        )
        // If the event is not enqueued, the run ends as a success without flushing or marking
        // completion.
        if (!settings.enqueueTelemetry(event, lease)) return Result.success()
        telemetry.flush(force = true)
        // Completion is recorded only after the flush; if the flush throws, doWork retries and
        // this line is not reached.
        settings.markFullDiagnosticsCompleted(lease, System.currentTimeMillis())
        return Result.success()
    }

    private fun detectNetworkKind(context: Context): String {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return "unknown"
        // VPN networks are filtered out so that the underlying transport is named, not the tunnel.
        val capabilities = manager.allNetworks.mapNotNull(manager::getNetworkCapabilities)
            .filter { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
        // Wi-Fi is checked before cellular, so a device on both reports "wifi".
        return when {
            capabilities.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) } -> "wifi"
            capabilities.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) } -> "mobile"
            capabilities.isNotEmpty() -> "other"
            else -> "unknown"
        }
    }

    private companion object {
        const val MAX_ROUTES = 12
    }
}
