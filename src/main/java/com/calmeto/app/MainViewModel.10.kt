package com.calmeto.app

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.InstalledApp
import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.telemetry.TelemetryReporter
import com.calmeto.app.vpn.RouteFailureStore
import com.calmeto.app.vpn.VpnStateStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settings: AppSettings
    private val telemetry: TelemetryReporter
    private val connectivityManager: ConnectivityManager
    private val networkCallback: ConnectivityManager.NetworkCallback
    private val _state: MutableStateFlow<MainUiState>
    val state: StateFlow<MainUiState>
    private var networkChangeJob: Job? = null
    private var lastNetworkTelemetryKind: NetworkKind? = null
    private var lastNetworkTelemetryAtMs = 0L

    private fun queryInstalledApps(): List<InstalledApp> {
        val app = getApplication<Application>()
        val pm = app.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        // If the query fails, the list is empty instead of an error being thrown.
        val resolved = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(launcherIntent, 0)
            }
        }.getOrDefault(emptyList())
        return resolved
            .mapNotNull { resolveInfo ->
                runCatching {
                    val packageName = resolveInfo.activityInfo?.packageName
                        ?: return@runCatching null
                    // This app is left out of its own list.
                    if (packageName == app.packageName) return@runCatching null
                    val label = resolveInfo.loadLabel(pm)?.toString()
                        ?.takeIf { it.isNotBlank() }
                        ?: packageName
                    InstalledApp(packageName = packageName, label = label)
                }.getOrNull()
            }
            .distinctBy { it.packageName }
            .sortedWith(
                compareBy<InstalledApp> { it.label.lowercase() }
                    .thenBy { it.packageName }
            )
    }

    private fun applyAutomaticMobileRoute(restartIfConnected: Boolean) {
        // While a tunnel is up, the selected route is never switched automatically.
        if (VpnStateStore.isActive()) return
        val current = _state.value
        val preferred = preferredRouteForCurrentNetwork(current.routes) ?: return
        // Already on the preferred route: nothing is persisted and no telemetry is sent.
        if (current.selectedRoute?.id == preferred.id) return

        // Read the status before the update, which may switch it to Checking.
        val shouldRestart = restartIfConnected && current.status == ConnectionStatus.Connected
        settings.selectedRouteId = preferred.id
        persistCurrentVpnConfig(preferred)
        _state.update {
            it.copy(
                selectedRoute = preferred,
                status = if (shouldRestart) ConnectionStatus.Checking else it.status,
                logs = "Мобильная сеть: выбран резервный маршрут."
            )
        }
        // Recorded after the state update, so the event carries the newly selected route.
        recordTelemetry("mobile_auto_lte_applied", selectionReason = "network_mobile")
        if (shouldRestart) {
            startVpn()
        }
    }

    private fun registerNetworkCallback() {
        // A registration failure is swallowed, and network changes then go unnoticed.
        runCatching {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }
    }

    private fun onNetworkChanged() {
        // Only the last callback in a burst reaches detection; earlier pending runs are dropped.
        networkChangeJob?.cancel()
        networkChangeJob = viewModelScope.launch {
            // Debounce bursts of network callbacks.
            delay(500)
            val nextKind = detectNetworkKind()
            // Compares against the kind still in state, so this must run before the state update
            // below.
            if (nextKind != _state.value.networkKind) {
                RouteFailureStore.networkChanged()
            }
            _state.update { it.copy(networkKind = nextKind) }
            val now = SystemClock.elapsedRealtime()
            // Reports when the network kind changes, and otherwise at most once per 6 hours (6 ×
            // 60 × 60 × 1000 = 21,600,000 ms). elapsedRealtime keeps counting through wall-clock
            // changes and sleep.
            if (nextKind != lastNetworkTelemetryKind || now - lastNetworkTelemetryAtMs >= 6 * 60 * 60 * 1000L) {
                lastNetworkTelemetryKind = nextKind
                lastNetworkTelemetryAtMs = now
                recordTelemetry(eventType = "mobile_network_changed", selectionReason = nextKind.name.lowercase())
                flushTelemetry()
            }
            refreshRouteReachability()
            if (!VpnStateStore.isActive()) {
                applyAutomaticMobileRoute(restartIfConnected = false)
            }
        }
    }

    // Prefers validated Wi-Fi, then validated cellular, then any Wi-Fi, then any cellular.
    private fun detectNetworkKind(): NetworkKind {
        // VPN transports are excluded so an active tunnel is not reported as the device network.
        val usableNetworks = connectivityManager.allNetworks
            .mapNotNull { network ->
                connectivityManager.getNetworkCapabilities(network)
            }
            .filter { capabilities ->
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        if (usableNetworks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }) {
            return NetworkKind.Wifi
        }
        if (usableNetworks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }) {
            return NetworkKind.Mobile
        }
        if (usableNetworks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }) {
            return NetworkKind.Wifi
        }
        if (usableNetworks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }) {
            return NetworkKind.Mobile
        }
        // Other means usable networks exist but none is Wi-Fi or cellular. Unknown means there are
        // none.
        return if (usableNetworks.isNotEmpty()) NetworkKind.Other else NetworkKind.Unknown
    }

    private fun recordTelemetry(
        eventType: String,
        selectionReason: String? = null,
        metrics: MobileTelemetryMetrics? = null,
        errorCode: String? = null
    ) {
        // The event is built from the state at call time, before the coroutine starts.
        val current = _state.value
        val route = current.selectedRoute
        val event = telemetry.event(
            eventType = eventType,
            networkKind = current.networkKind.name.lowercase(),
            routeId = route?.id,
            routeRegion = route?.region,
            routeKind = route?.kind,
            routeTransport = route?.transportId(),
            selectionReason = selectionReason,
            splitTunnelMode = current.splitTunnelMode.name,
            splitTunnelCount = current.splitTunnelPackages.size,
            metrics = metrics,
            errorCode = errorCode
        )
        // Queue size and last delivery time are refreshed only after the record has finished.
        viewModelScope.launch {
            telemetry.record(event)
            _state.update {
                it.copy(
                    telemetryQueueSize = telemetry.queueSize(),
                    telemetryLastDeliveredAtMs = telemetry.lastDeliveredAtMs()
                )
            }
        }
    }

}
