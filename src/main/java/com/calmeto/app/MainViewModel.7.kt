package com.calmeto.app

import android.app.Application
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.vpn.RouteFailureStore
import com.calmeto.app.vpn.SatrixVpnService
import com.calmeto.app.vpn.SingBoxBridge
import com.calmeto.app.vpn.SingBoxConfigFactory
import com.calmeto.app.vpn.VpnStateStore
import com.calmeto.app.vpn.isEligibleForAutomaticSelection
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private var lastValidatedVpnRouteId: String? = null
    private var vpnInternetValidationJob: Job? = null
    private val settings = AppSettings(app)
    private val configFactory = SingBoxConfigFactory(app)
    private val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    fun startVpn() {
        val cachedRoutes = settings.cachedRoutes.sortedBy { it.priority }
        // Routes already in state take precedence; cached routes, sorted by priority, are used
        // only when state has none.
        val knownRoutes = _state.value.routes.ifEmpty { cachedRoutes }
        // Recently failed routes are skipped unless every route failed.
        val routes = knownRoutes.filter { route ->
            route.id !in RouteFailureStore.blockedIds(SystemClock.elapsedRealtime())
        }.ifEmpty { knownRoutes }
        // Fallback order: the saved selection if it survived the failure filter, then the
        // network-preferred route among those not marked unavailable, then the first route
        // eligible for automatic selection.
        val startRoute = _state.value.selectedRoute
            ?.takeIf { selected -> routes.any { it.id == selected.id } }
            ?: preferredRouteForCurrentNetwork(routes.filterNot { it.id in _state.value.unavailableRouteIds })
            ?: routes.firstOrNull { route -> isEligibleForAutomaticSelection(route) }

        // A mandatory update blocks every start before any other check or telemetry runs.
        val pendingUpdate = _state.value.appUpdate
        if (pendingUpdate?.mandatory == true) {
            _state.update {
                it.copy(
                    message = "Сначала обновите приложение.",
                    status = ConnectionStatus.Disconnected,
                    activeTab = MainTab.Home,
                )
            }
            return
        }
        if (!SingBoxBridge.isAvailable()) {
            recordTelemetry("mobile_vpn_failed", errorCode = "core_missing")
            _state.update {
                it.copy(
                    message = "Компонент VPN недоступен в этой сборке. Обновите приложение или обратитесь в поддержку.",
                    status = ConnectionStatus.CoreMissing,
                )
            }
            return
        }

        val selectedMode = _state.value.splitTunnelMode
        // Packages no longer installed are dropped, and the pruned list is saved so later starts
        // and the UI agree.
        val selectedApps = installedSplitPackages(_state.value.splitTunnelPackages)
        if (selectedApps != _state.value.splitTunnelPackages) {
            settings.splitTunnelPackages = selectedApps
            _state.update {
                it.copy(
                    splitTunnelPackages = selectedApps,
                )
            }
        }

        // Include mode with no apps would tunnel nothing, so the start is refused and the Apps tab
        // is opened.
        if (selectedMode == SplitTunnelMode.IncludeSelected && selectedApps.isEmpty()) {
            recordTelemetry("mobile_vpn_failed", errorCode = "split_tunnel_empty_include")
            _state.update {
                it.copy(
                    message = "Выберите приложения для VPN или переключите режим.",
                    status = if (VpnStateStore.isActive()) it.status else ConnectionStatus.Disconnected,
                    activeTab = MainTab.Apps,
                )
            }
            return
        }

        val appContext = getApplication<Application>()
        // A create failure becomes a null config, which the blank check below handles.
        val config = startRoute?.let { route ->
            runCatching {
                configFactory.create(route, selectedMode, selectedApps)
            }.onFailure { error ->
                recordTelemetry(
                    event = "mobile_vpn_failed",
                    stage = "config_validation",
                    errorCode = telemetryErrorCode(error),
                )
            }.getOrNull()
        }
        if (config.isNullOrBlank()) {
            _state.update {
                it.copy(
                    message = if (startRoute == null) {
                        "Маршрут не выбран. Обновите список серверов."
                    } else {
                        "Этот маршрут несовместим с текущим VPN-core. Выберите другой сервер."
                    },
                    status = ConnectionStatus.Disconnected,
                )
            }
            // A failed create already recorded telemetry in onFailure, so only the missing-route
            // case is recorded here.
            if (startRoute == null) {
                recordTelemetry(
                    event = "mobile_vpn_failed",
                    errorCode = "route_config_missing",
                )
            }
            return
        }
        if (startRoute != null) {
            settings.selectedRouteId = startRoute.id
        }
        // Clears the previous validation so an older job cannot validate the new route.
        lastValidatedVpnRouteId = null
        vpnInternetValidationJob?.cancel()
        // Saved before the service starts, so the stored config and route details match the latest
        // start attempt.
        settings.lastVpnConfig = config
        settings.lastVpnRouteTitle = startRoute?.title ?: settings.lastVpnRouteTitle
        settings.lastVpnRouteId = startRoute?.id ?: settings.lastVpnRouteId
        settings.lastVpnRouteRegion = startRoute?.region ?: settings.lastVpnRouteRegion
        settings.lastVpnRouteKind = startRoute?.kind ?: settings.lastVpnRouteKind
        settings.lastVpnTransportId = startRoute?.let(::transportId) ?: settings.lastVpnTransportId
        _state.update {
            val route = startRoute ?: it.selectedRoute
            val visibleRoutes = it.routes.ifEmpty { cachedRoutes }
            it.copy(
                message = null,
                routes = visibleRoutes,
                selectedRoute = route,
                isLoadingRoutes = false,
                status = ConnectionStatus.Checking,
            )
        }
        // Runs before the tunnel exists, so the probe measures the network without the VPN.
        runInternetProbeTelemetry("before_vpn_start")
        val start = runCatching {
            val title = startRoute?.title ?: settings.lastVpnRouteTitle
            val routeId = startRoute?.id ?: settings.lastVpnRouteId
            val region = startRoute?.region ?: settings.lastVpnRouteRegion
            val kind = startRoute?.kind ?: settings.lastVpnRouteKind
            val routeTransportId = startRoute?.let(::transportId) ?: settings.lastVpnTransportId
            // Any exception from the system start call is captured in the result and handled
            // below.
            ContextCompat.startForegroundService(
                appContext,
                SatrixVpnService.startIntent(
                    appContext,
                    config,
                    title,
                    routeId,
                    region,
                    kind,
                    routeTransportId,
                ),
            )
        }
        // The store and settings both get the same state and reason, so they match after a failed
        // start.
        start.exceptionOrNull()?.let { error ->
            VpnStateStore.update("disconnected", error.readableMessage())
            settings.lastVpnState = "disconnected"
            settings.lastVpnReason = error.readableMessage()
            _state.update {
                it.copy(
                    message = "Android не разрешил запустить VPN. Проверьте системное разрешение и повторите попытку.",
                    status = ConnectionStatus.Disconnected,
                )
            }
            recordTelemetry("mobile_vpn_failed", errorCode = telemetryErrorCode(error))
        }
        // State is watched only after the service start was accepted.
        if (start.isSuccess) {
            watchVpnState()
        }
    }

    fun markVpnConnecting() {
        _state.update { it.copy(message = null, status = ConnectionStatus.Checking) }
        watchVpnState()
    }

    fun onVpnPermissionDenied() {
        // Mirrors the denial into both the store and settings, as a failed start does.
        VpnStateStore.update("disconnected", "Разрешение VPN не выдано.")
        settings.lastVpnState = "disconnected"
        settings.lastVpnReason = "Разрешение VPN не выдано."
        _state.update {
            it.copy(
                message = "Без системного разрешения Android туннель запустить нельзя.",
                status = ConnectionStatus.Disconnected,
            )
        }
        recordTelemetry("mobile_vpn_failed", errorCode = "vpn_permission_denied")
    }

    fun stopVpn() {
        val appContext = getApplication<Application>()
        // Only the message changes here; the status is left to watchVpnState as the service
        // reports the shutdown.
        appContext.startService(SatrixVpnService.stopIntent(appContext))
        _state.update {
            it.copy(
                message = "Отключаем туннель...",
            )
        }
        watchVpnState()
    }
}
