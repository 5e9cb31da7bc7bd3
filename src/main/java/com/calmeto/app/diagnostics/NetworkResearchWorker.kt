package com.calmeto.app.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.ResearchTask
import com.calmeto.app.data.SessionTokenLease
import com.calmeto.app.vpn.SingBoxBridge

import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

class NetworkResearchWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        AppSettings(applicationContext)
        return Result.success()
    }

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
        var before = SingBoxBridge.trafficSnapshot()
        while (!probe.isCompleted) {
            delay(2000L)
            val after = SingBoxBridge.trafficSnapshot()
            // A running core with a missing snapshot on either side makes traffic unmeasurable, so
            // it aborts like a busy core.
            val coreUnknown = SingBoxBridge.isRunning() && (before == null || after == null)
            // More than 32 KiB/s of combined traffic through the core counts as busy.
            val busy = before != null && after != null && after.epoch == before.epoch &&
                after.atMs > before.atMs &&
                (after.received - before.received + (after.sent - before.sent)) * 1000 /
                (after.atMs - before.atMs) > 32768L
            // Busy needs both snapshots from the same epoch and a positive interval, which keeps
            // the divisor nonzero; 100000 bytes over 2000 ms is 50000 B/s, above 32768.
            if (coreUnknown || busy || !lease.isCurrent(settings.sessionToken) ||
                settings.researchConsentVersion != 1 || underlying(manager!!) != network
            ) {
                // Waits until the probe has stopped before returning null.
                probe.cancelAndJoin()
                return@coroutineScope null
            }
            // Each poll measures only the latest interval.
            before = after
        }
        // Returns the probe's bundle, or rethrows its failure.
        probe.await()
    }

    // The active non-VPN network, otherwise the first non-VPN internet network, preferring Wi-Fi.
    internal fun underlying(manager: ConnectivityManager): Network? {
        // Null capabilities fail this check, so an unknown active network falls through to the
        // scan.
        manager.activeNetwork?.takeIf { network ->
            manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false
        }?.let { return it }
        // maxByOrNull keeps the first of equal keys: the first Wi-Fi network, else the first
        // match, else null.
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
