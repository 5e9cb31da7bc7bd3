package com.calmeto.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.AppAppearance
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.notifications.AdminMessageNotifier
import com.calmeto.app.telemetry.TelemetryReporter
import com.calmeto.app.vpn.InternetProbe
import com.calmeto.app.vpn.RouteProbe
import com.calmeto.app.vpn.SingBoxConfigFactory
import com.calmeto.app.vpn.VpnStateStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val settings: AppSettings = AppSettings(application)
    internal val api: SatrixApi = SatrixApi(settings, application)
    private val telemetry: TelemetryReporter = TelemetryReporter(application, settings, api)
    private val adminMessageNotifier: AdminMessageNotifier = AdminMessageNotifier(application, settings)
    internal val routeProbe: RouteProbe = RouteProbe(application)
    internal val internetProbe: InternetProbe = InternetProbe(application, settings.baseUrl)
    private val configFactory: SingBoxConfigFactory = SingBoxConfigFactory()
    private val telegramLoginFlow = TelegramLoginFlowGuard()
    private var pendingTelegramSession: PendingTelegramSession? = null
    private var authTransitionInProgress: Boolean = false
    private var pendingTelegramReviewTimeoutJob: Job? = null
    private var appUpdateCheckJob: Job? = null
    private var lastUpdateShownReleaseId: Long? = null
    private var adminMessagePollingJob: Job? = null
    private var vpnStateMonitorJob: Job? = null
    private var vpnInternetValidationJob: Job? = null
    private var networkChangeJob: Job? = null
    private var automaticProbeJob: Job? = null
    private var lastValidatedVpnRouteId: String? = null
    private val routeQuarantineUntilMs = mutableMapOf<String, Long>()
    /**
     * These are read once at construction so that the initial state and init work from the same
     * snapshot of stored settings.
     */
    private val cachedUserAtStart = settings.cachedUser
    private val hasStoredSessionAtStart = !settings.sessionToken.isNullOrBlank()
    /**
     * Automatic routes sort first because false orders before true, and the stable sort keeps the
     * remaining routes in their cached order.
     */
    private val cachedRoutesAtStart = settings.cachedRoutes.sortedBy { !it.isAutomatic }
    private val connectivityManager: ConnectivityManager? = application.getSystemService(ConnectivityManager::class.java)
    private var lastNetworkTelemetryKind: NetworkKind? = null
    private var lastNetworkTelemetryAtMs: Long = 0L
    private var lastTelemetryVpnState: String? = null
    private val lastBackgroundFailureTelemetryAtMs = mutableMapOf<String, Long>()
    /**
     * Availability, capability and loss events all go to one handler, so any network change is
     * handled the same way.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            onNetworkChanged()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            onNetworkChanged()
        }

        override fun onLost(network: Network) {
            onNetworkChanged()
        }
    }
    /**
     * The login screen starts only when there is neither a cached profile nor a stored session
     * token.
     */
    internal val _state = MutableStateFlow(
        MainUiState(
            authMode = cachedUserAtStart == null && !hasStoredSessionAtStart,
            loading = true,
            // With a stored session but no cached profile, show a placeholder until the session is restored.
            user = cachedUserAtStart ?: placeholderUser().takeIf { hasStoredSessionAtStart },
            message = if (cachedUserAtStart == null && hasStoredSessionAtStart) "Восстанавливаем сессию..." else null,
            baseUrl = settings.baseUrl,
            routes = cachedRoutesAtStart,
            selectedRoute = selectInitialRoute(cachedRoutesAtStart),
            networkKind = detectNetworkKind(),
            autoMobileRouteEnabled = settings.autoMobileRouteEnabled,
            appearance = settings.appearance,
            telemetryQueueSize = telemetry.queueSize(),
            telemetryLastDeliveredAtMs = telemetry.lastDeliveredAtMs(),
            splitTunnelMode = settings.splitTunnelMode,
            splitTunnelPackages = settings.splitTunnelPackages,
        )
    )
    val state: StateFlow<MainUiState> = _state

    /**
     * The network callback is registered before the probes and route selection run, and refresh
     * runs last.
     */
    init {
        registerNetworkCallback()
        syncVpnStatus()
        refreshRouteReachability()
        // At startup a running tunnel is never restarted, even if the automatic route would
        // differ.
        applyAutomaticMobileRoute(restartIfConnected = false)
        loadInstalledApps()
        recordTelemetry("mobile_app_started")
        flushTelemetry()
        reportCompletedManagedUpdate()
        startAdminMessagePolling()
        checkAppUpdate()
        refresh()
    }

    fun syncVpnStatus() {
        // Passes whether the UI is currently Checking. The reason falls back to the persisted one
        // when the store holds none.
        val status = VpnStateStore.resolveState(settings, _state.value.status == ConnectionStatus.Checking)
        val reason = VpnStateStore.reason ?: settings.lastVpnReason
        onVpnStatus(status, reason)
    }

    fun setTab(tab: MainTab) {
        _state.update { it.copy(tab = tab) }
        // Routes and installed apps load only while their lists are empty, but the support chat
        // reloads on every visit.
        if (tab == MainTab.Servers && _state.value.routes.isEmpty()) loadRoutes()
        if (tab == MainTab.Apps && _state.value.installedApps.isEmpty()) loadInstalledApps()
        if (tab == MainTab.Support) loadSupportChat(showLoading = true)
    }

    fun setBaseUrl(value: String) {
        settings.baseUrl = value
        // The state shows what settings holds after the assignment, not the raw argument.
        _state.update { it.copy(baseUrl = settings.baseUrl) }
    }

    /**
     * Email, code and login are trimmed, while display name and password are kept exactly as
     * typed.
     */
    fun updateEmail(value: String) = _state.update { it.copy(email = value.trim()) }

    fun updateDisplayName(value: String) = _state.update { it.copy(displayName = value) }

    fun updateCode(value: String) = _state.update { it.copy(code = value.trim()) }

    fun updateLogin(value: String) = _state.update { it.copy(login = value.trim()) }

    fun updatePassword(value: String) = _state.update { it.copy(password = value) }

    fun updateSupportText(value: String) = _state.update { it.copy(supportText = value) }

    fun setAutoMobileRouteEnabled(enabled: Boolean) {
        settings.autoMobileRouteEnabled = enabled
        _state.update {
            it.copy(
                autoMobileRouteEnabled = enabled,
                message = if (enabled) "Авто включен." else "Авто отключен.",
            )
        }
        if (enabled) {
            refreshRouteReachability()
            // The route is switched only while the VPN is inactive, so turning Auto on never
            // interrupts a live tunnel.
            if (!VpnStateStore.isActive()) applyAutomaticMobileRoute(restartIfConnected = false)
        }
    }

    fun setAppearance(appearance: AppAppearance) {
        settings.appearance = appearance
        _state.update { it.copy(appearance = appearance) }
    }

    fun retryTelemetryDelivery() {
        // Without a session nothing is sent and the queue stays on the device. Only the counters
        // are refreshed.
        if (settings.sessionToken.isNullOrBlank()) {
            _state.update {
                it.copy(
                    message = "Диагностика сохранена на устройстве. Войдите в аккаунт — очередь отправится автоматически.",
                    telemetryQueueSize = telemetry.queueSize(),
                    telemetryLastDeliveredAtMs = telemetry.lastDeliveredAtMs(),
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(telemetrySending = true, message = null) }
            telemetry.flush(force = true)
            // The queue is read after the forced flush, so zero means every queued event was
            // delivered.
            val queueSize = telemetry.queueSize()
            _state.update {
                it.copy(
                    telemetrySending = false,
                    telemetryQueueSize = queueSize,
                    telemetryLastDeliveredAtMs = telemetry.lastDeliveredAtMs(),
                    message = if (queueSize == 0) {
                        "Диагностика отправлена."
                    } else {
                        "В очереди осталось $queueSize событий. Повторим автоматически при стабильной сети."
                    },
                )
            }
        }
    }

    fun updateAppSearch(value: String) = _state.update { it.copy(appSearch = value) }

    fun setSplitTunnelMode(mode: SplitTunnelMode) {
        settings.splitTunnelMode = mode
        val vpnActive = VpnStateStore.isActive()
        // The stored config is rewritten only while disconnected. An active tunnel keeps its
        // config and is flagged for reconnect instead.
        if (!vpnActive) persistCurrentVpnConfig()
        _state.update {
            it.copy(
                splitTunnelMode = mode,
                vpnReconnectRequired = vpnActive,
                message = splitTunnelMessage(mode, it.splitTunnelPackages, vpnActive),
            )
        }
        // The package count comes from the state after the update above.
        recordTelemetry(
            event = "mobile_split_tunnel_changed",
            reason = "mode_changed",
            metrics = MobileTelemetryMetrics(
                splitTunnelPackageCount = _state.value.splitTunnelPackages.size,
            ),
        )
    }

}
