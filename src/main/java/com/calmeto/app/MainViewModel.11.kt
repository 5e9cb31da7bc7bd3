package com.calmeto.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.AdminNoticePolicy
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.detectCarrierLabel
import com.calmeto.app.notifications.AdminMessageNotifier
import com.calmeto.app.telemetry.TelemetryReporter
import com.calmeto.app.vpn.InternetProbe
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * 5 × 60 × 1000 = 300 000 ms; the loop's one-minute tick means a refresh happens between five and
 * six minutes apart.
 */
private const val ADMIN_MESSAGE_REFRESH_INTERVAL_MS = 5L * 60L * 1000L
/**
 * 6 × 60 × 60 × 1000 = 21 600 000 ms.
 */
private const val BACKGROUND_UPDATE_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L
private const val LIVE_POLL_TICK_MS = 60_000L

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = AppSettings(application)
    private val api = SatrixApi(settings)
    private val telemetry = TelemetryReporter(application, api)
    private val adminMessageNotifier = AdminMessageNotifier(application)
    private val internetProbe = InternetProbe()
    private val _state = MutableStateFlow(
        MainUiState(
            selectedTheme = settings.themeMode,
            splitTunnelMode = settings.splitTunnelMode,
            splitTunnelPackages = settings.splitTunnelPackages,
            selectedRoute = null,
            networkKind = currentNetworkKind(application),
            queuedTelemetryCount = telemetry.queueSize(),
            lastTelemetryDeliveredAtMs = telemetry.lastDeliveredAtMs()
        )
    )
    private val state: StateFlow<MainUiState> = _state

        private fun runInternetProbeTelemetry(selectionReason: String) {
            viewModelScope.launch {
                val probes = internetProbe.probeDefaultSites()
                val reachableCount = probes.count { it.reachable }
                // The downlink sample is skipped when no site was reachable, and is reported as
                // null.
                val downlink = if (reachableCount > 0) internetProbe.probeDownlinkSample() else null
                val current = _state.value
                val route = current.selectedRoute
                telemetry.record(
                    telemetry.event(
                        eventType = if (reachableCount == 0) "mobile_internet_probe_failed" else "mobile_internet_probe_completed",
                        connectionState = current.networkKind.name.lowercase(Locale.ROOT),
                        routeId = route?.id,
                        routeRegion = route?.region,
                        routeKind = route?.kind,
                        transport = route?.transportId(),
                        selectionReason = selectionReason,
                        splitTunnelMode = current.splitTunnelMode.name,
                        splitTunnelPackageCount = current.splitTunnelPackages.size,
                        metrics = toTelemetryMetrics(probes, downlink),
                        detail = if (reachableCount == 0) "baseline_internet_unreachable" else null
                    )
                )
            }
        }

        private fun flushTelemetry() {
            viewModelScope.launch {
                telemetry.flush()
                _state.update {
                    it.copy(
                        queuedTelemetryCount = telemetry.queueSize(),
                        lastTelemetryDeliveredAtMs = telemetry.lastDeliveredAtMs()
                    )
                }
            }
        }

        private fun loadAdminMessages() {
            // The request is captured before launching so a result that arrives after a sign-out
            // or account switch can be recognised and dropped.
            val request = captureAuthRequest() ?: return
            val snapshot = _state.value
            viewModelScope.launch {
                if (!isAuthRequestCurrent(request)) return@launch
                // Отмену корутины пробрасываем, прочие ошибки попадают в Result.
                val result = try {
                    Result.success(
                        api.adminMessages(
                            installId = settings.deviceInstallId,
                            appVersion = "0.1.42",
                            networkKind = snapshot.networkKind.name.lowercase(Locale.ROOT),
                            carrierLabel = detectCarrierLabel(getApplication<Application>()),
                            deviceLabel = snapshot.user?.deviceLabel,
                            sessionToken = request.sessionToken!!
                        )
                    )
                } catch (e: CancellationException) {
                    // Rethrow cancellation so a cleared ViewModel ends the coroutine instead of
                    // being reported as a fetch failure.
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
                // Checked again after the network call, because the session may have changed while
                // waiting.
                if (!isAuthRequestCurrent(request)) return@launch
                result.onSuccess { response ->
                    if (!response.ok) return@onSuccess
                    // The user is read fresh here, not from the pre-launch snapshot, so dismissed
                    // IDs belong to whoever is signed in now.
                    val user = _state.value.user ?: return@onSuccess
                    val userId = user.id
                    val visibleMessages = AdminNoticePolicy.visible(
                        messages = response.messages,
                        dismissedNoticeIds = settings.dismissedAdminNoticeIds(userId)
                    )
                    // Only the filtered list reaches the notifier, so a dismissed notice is never
                    // shown again.
                    adminMessageNotifier.showNew(visibleMessages)
                    _state.update {
                        it.copy(adminMessages = visibleMessages)
                    }
                    // The count is taken before filtering, so dismissed messages are included.
                    if (response.messages.isNotEmpty()) {
                        recordTelemetry(
                            "mobile_admin_messages_loaded",
                            metrics = MobileTelemetryMetrics(adminMessageCount = response.messages.size)
                        )
                    }
                }.onFailure { error ->
                    if (!isAuthInvalid(error)) {
                        recordBackgroundFailureTelemetry("mobile_admin_messages_failed", error.telemetryErrorCode())
                    }
                }
            }
        }

        fun dismissAdminMessage(messageId: Long) {
            val current = _state.value
            val userId = current.user?.id ?: return
            val message = current.adminMessages.firstOrNull { it.id == messageId } ?: return
            if (!AdminNoticePolicy.canDismiss(message)) return
            // The dismissal is persisted even if the state update below is skipped.
            settings.dismissAdminNotice(userId, messageId)
            adminMessageNotifier.dismiss(messageId)
            _state.update { state ->
                if (state.user?.id != userId) return@update state
                state.copy(adminMessages = state.adminMessages.filterNot { it.id == messageId })
            }
        }


        private fun startAdminMessagePolling() {
            // Cancel any earlier loop so at most one polling loop runs.
            adminMessagePollingJob?.cancel()
            adminMessagePollingJob = viewModelScope.launch {
                // Starting both at 0 compares against the time since boot, so the first check runs
                // only once elapsedRealtime has reached the interval; a device booted two hours
                // ago gets no update check on the first pass.
                var lastAdminMessagesRefreshAt = 0L
                var lastUpdateCheckAt = 0L

                // Первый опрос выполняется только после одного тика ожидания.
                delay(LIVE_POLL_TICK_MS)

                while (true) {
                    val nowMs = SystemClock.elapsedRealtime()
                    refreshRouteReachability()
                    if (nowMs - lastUpdateCheckAt >= BACKGROUND_UPDATE_CHECK_INTERVAL_MS) {
                        checkAppUpdate()
                        lastUpdateCheckAt = nowMs
                    }
                    val hasSession = !settings.sessionToken.isNullOrBlank()
                    if (hasSession) {
                        if (nowMs - lastAdminMessagesRefreshAt >= ADMIN_MESSAGE_REFRESH_INTERVAL_MS) {
                            loadAdminMessages()
                            val currentStatus = _state.value.status
                            // Routes are not reloaded while a connection check is running.
                            if (currentStatus != ConnectionStatus.Checking) {
                                loadRoutes()
                            }
                            lastAdminMessagesRefreshAt = nowMs
                        }
                        // The support chat refreshes on every one-minute tick while that tab is
                        // open, unlike the five-minute admin refresh.
                        if (_state.value.tab == MainTab.Support) loadSupportChat()
                    }
                    delay(LIVE_POLL_TICK_MS)
                }
            }
        }

        fun dismissOptionalUpdate() {
            val update = _state.value.appUpdate ?: return
            // A mandatory update cannot be dismissed.
            if (update.mandatory) return
            settings.dismissedUpdateVersionCode = update.release?.versionCode
            _state.update { it.copy(appUpdate = null, updateError = null) }
        }

        fun downloadAndInstallUpdate() {
            val update = _state.value.appUpdate ?: return
            val release = update.release ?: return
            if (_state.value.updateBusy) return
            // Choosing to install clears any earlier dismissal, so the release is offered again if
            // installation does not complete.
            settings.dismissedUpdateVersionCode = null
            downloadUpdate(release)
        }


    private var adminMessagePollingJob: Job? = null
}
