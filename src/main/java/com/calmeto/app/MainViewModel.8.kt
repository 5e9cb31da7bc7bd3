package com.calmeto.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.ApiHttpException
import com.calmeto.app.data.ApiProtocolException
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.vpn.InternetProbe
import com.calmeto.app.vpn.RouteFailureStore
import com.calmeto.app.vpn.SatrixVpnService
import com.calmeto.app.vpn.VpnStateStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var authTransitionInProgress = false
    private var lastTelemetryVpnState: String? = null
    private val settings = AppSettings(application)
    private val api = SatrixApi(settings.baseUrl)
    private val telegramLoginFlow = TelegramLoginFlowGuard()
    /**
     * selectedRoute starts null when the last route id is not among the cached routes.
     */
    private val _state = MutableStateFlow(
        MainUiState(
            baseUrl = settings.baseUrl,
            autoMobileRouteEnabled = settings.autoMobileRouteEnabled,
            appearance = settings.appearance,
            cachedUser = settings.cachedUser,
            cachedRoutes = settings.cachedRoutes,
            cachedVpnConfigs = settings.cachedVpnConfigs,
            selectedRoute = settings.cachedRoutes.firstOrNull { it.id == settings.lastVpnRouteId },
            cachedSubscriptionUrl = settings.cachedSubscriptionUrl,
            cachedSubscriptionText = settings.cachedSubscriptionText,
            cachedSubscriptionBase64 = settings.cachedSubscriptionBase64,
            supportMessages = settings.lastSupportMessages,
            lastSubscriptionRefreshedAt = settings.lastSubscriptionRefreshedAt,
            diagnosticsLog = settings.loadDiagnosticsLog(),
            installedApps = InstalledAppsRepository(getApplication()).load(),
            splitTunnelMode = settings.splitTunnelMode,
            splitTunnelPackages = settings.splitTunnelPackages,
        ),
    )
    private val internetProbe: InternetProbe = HttpInternetProbe(application)

    fun runDeviceDiagnostics(): Job = viewModelScope.launch {
        _state.update {
            it.copy(
                message = null,
                deviceDiagnosticsRunning = true,
            )
        }
        // Collecting the report is blocking work, so it runs off the main thread.
        val report = withContext(Dispatchers.IO) {
            NetworkDiagnostics(getApplication()).collect()
        }
        val probes = internetProbe.probeDefaultSites()
        val reachable = probes.count { it.reachable }
        val enriched = if (reachable == 0) {
            report.copy(
                false,
                conclusion = "Базовый интернет не отвечает",
                findings = report.findings +
                    "Ни один контрольный сайт не ответил без привязки к серверу CALMETO.",
            )
        } else {
            report
        }
        _state.update {
            it.copy(
                deviceDiagnosticsRunning = false,
                deviceDiagnosticsReport = enriched,
            )
        }
        // Only the first matching check is reported, in this order of priority.
        val code = when {
            reachable == 0 -> "device_baseline_internet_unreachable"
            !report.validated -> "device_network_unvalidated"
            report.otherVpn -> "device_other_vpn_detected"
            report.privateDns -> "device_private_dns_active"
            !report.automaticTime -> "device_automatic_time_disabled"
            else -> null
        }
        recordTelemetry(
            event = "mobile_device_diagnostics_completed",
            metrics = MobileTelemetryMetrics(
                probeSuccesses = reachable,
                probeFailures = probes.size - reachable,
                validated = report.validated,
                captivePortal = report.captivePortal,
                privateDns = report.privateDns,
                hasIpv4 = report.hasIpv4,
                hasIpv6 = report.hasIpv6,
                mtu = report.mtu,
                otherVpn = report.otherVpn,
                automaticTime = report.automaticTime,
            ),
            failureCode = code,
        )
    }

    fun onVpnStatus(state: String, reason: String?) {
        // The live route list is searched before the cached one, so a fresh entry with the same id
        // wins.
        val activeRoute = (_state.value.routes + settings.cachedRoutes)
            .firstOrNull { it.id == settings.lastVpnRouteId }
        _state.update {
            it.copy(
                blockedRouteIds = RouteFailureStore.blockedIds(SystemClock.elapsedRealtime()),
                selectedRoute = if (
                    state in setOf("connecting", "verifying", "connected") &&
                    activeRoute != null
                ) {
                    activeRoute
                } else {
                    it.selectedRoute
                },
            )
        }
        // Probe telemetry runs only once per change of the VPN state.
        if (state != lastTelemetryVpnState) {
            lastTelemetryVpnState = state
            when (state) {
                "disconnected" -> {
                    // A disconnect without a reason sends no probe telemetry. A missing core
                    // always sends it.
                    if (!reason.isNullOrBlank()) {
                        runInternetProbeTelemetry("vpn_failed")
                    }
                }
                "core_missing" -> {
                    runInternetProbeTelemetry("vpn_failed")
                }
            }
        }
        _state.update {
            it.copy(
                connectionStatus = when (state) {
                    "connecting" -> ConnectionStatus.Checking
                    "verifying" -> ConnectionStatus.Checking
                    "connected" -> ConnectionStatus.Connected
                    "disconnected" -> ConnectionStatus.Disconnected
                    "paused" -> ConnectionStatus.Paused
                    "core_missing" -> ConnectionStatus.CoreMissing
                    else -> ConnectionStatus.Disconnected
                },
                message = when (state) {
                    "connecting" -> null
                    "verifying" -> "Проверяем интернет через VPN…"
                    "connected" -> null
                    "paused" -> null
                    "core_missing" -> reason
                    "disconnected" -> reason
                    else -> reason
                },
            )
        }
    }

    fun loadSupportChat(showLoading: Boolean = false): Job {
        // The auth request is captured before launching, so the coroutine uses the session as it
        // was at call time.
        val request = captureAuthRequest()
        return viewModelScope.launch { loadSupportChatFor(request, showLoading) }
    }

    fun sendSupport(): Job {
        val request = captureAuthRequest()
        // This snapshot is taken before launch, so input typed after this call is not sent.
        val current = _state.value
        return viewModelScope.launch { sendSupportFor(request, current) }
    }

    fun logout() {
        // The token is read before the session is cleared so the server logout below can still use
        // it.
        val token = settings.sessionToken.orEmpty()
        // These steps run before anything else so a pending Telegram login cannot restore a
        // session during logout.
        authTransitionInProgress = true
        telegramLoginFlow.invalidate()
        discardPendingTelegramSession()
        _state.update {
            it.copy(
                notificationActions = null,
            )
        }
        // startService can throw when the app is in the background. That failure must not stop the
        // logout.
        getApplication<Application>().let { context ->
            runCatching { context.startService(SatrixVpnService.stopIntent(context)) }
        }
        // If clearing the session fails, the stop request has already been sent, but the runtime
        // and UI state are left as they were.
        if (!clearSessionSafely()) return
        settings.clearVpnRuntime()
        VpnStateStore.update("disconnected")
        _state.update {
            // Only the base URL, settings-backed preferences and the installed app list carry
            // over. Cached user, routes and configs are dropped.
            MainUiState(
                false,
                false,
                baseUrl = settings.baseUrl,
                message = "Вы вышли из приложения.",
                autoMobileRouteEnabled = settings.autoMobileRouteEnabled,
                appearance = settings.appearance,
                installedApps = _state.value.installedApps,
                splitTunnelMode = settings.splitTunnelMode,
                splitTunnelPackages = settings.splitTunnelPackages,
            )
        }
        if (token.isNotBlank()) {
            // The server logout is fire-and-forget after local state is reset, and its errors are
            // ignored.
            viewModelScope.launch { runCatching { api.logoutWithSessionToken(token) } }
        }
    }

    /**
     * A blank server or exception message falls through to the next fallback, ending at the
     * exception class name.
     */
    private fun Throwable.readableMessage(): String = when (this) {
        is ApiProtocolException -> "Сервер вернул некорректный ответ. Повторите попытку позже."
        is ApiHttpException -> userMessage?.takeIf { it.isNotBlank() }
            ?: "Сервер временно недоступен (HTTP ${statusCode})."
        else -> message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
    }

}
