package com.calmeto.app

import android.app.Application
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.AppReleaseInfo
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.AppUpdateEventBody
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.vpn.SatrixVpnService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var adminMessagePollingJob: Job? = null
    private var appUpdateCheckJob: Job? = null
    private var automaticProbeJob: Job? = null
    private var networkChangeJob: Job? = null
    private var pendingTelegramReviewTimeoutJob: Job? = null
    private var pendingTelegramSession: PendingTelegramSession? = null
    private var vpnInternetValidationJob: Job? = null
    private var vpnStateMonitorJob: Job? = null
    private val settings = AppSettings(application)
    private val api = SatrixApi(settings)
    private val telegramLoginFlow = TelegramLoginFlowGuard()
    private val connectivityManager = application.getSystemService(ConnectivityManager::class.java)
    private val lastBackgroundFailureTelemetryAtMs = mutableMapOf<String, Long>()
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {}
    private val _state = MutableStateFlow(
        MainUiState(
            hasSubscription = settings.hasSubscription,
            subscriptionToken = settings.subscriptionToken,
            authPhoneOrEmail = settings.authPhoneOrEmail,
            authUsername = settings.authUsername,
            authNickname = settings.authNickname,
            authTelegramId = settings.authTelegramId,
            accountPasswordToken = settings.accountPasswordToken
        )
    )

    private fun recordBackgroundFailureTelemetry(eventType: String, errorCode: String) {
        val key = "$eventType:$errorCode"
        // elapsedRealtime is monotonic, so wall-clock changes cannot reset the throttle. The map
        // lives only as long as this ViewModel.
        val now = SystemClock.elapsedRealtime()
        val last = lastBackgroundFailureTelemetryAtMs[key]
        // The same failure is reported at most once every six hours.
        if (last != null && now - last < 21_600_000L) return
        lastBackgroundFailureTelemetryAtMs[key] = now
        recordTelemetry(eventType, errorCode = errorCode)
    }

    private fun sendUpdateEvent(
        release: AppReleaseInfo?,
        event: String,
        errorCategory: String? = null
    ) {
        // No release means no event is sent.
        if (release == null) return
        sendUpdateEvent(release.id, event, errorCategory)
    }

    private fun sendUpdateEvent(
        releaseId: Long?,
        event: String,
        errorCategory: String? = null,
        clearPendingOnSuccess: Boolean = false
    ) {
        val snapshot = captureAuthRequest(requireSession = false) ?: return
        viewModelScope.launch {
            if (!isAuthRequestCurrent(snapshot)) return@launch
            val response = try {
                api.appUpdateEvent(
                    AppUpdateEventBody(
                        deviceInstallId = settings.deviceInstallId,
                        releaseId = releaseId,
                        event = event,
                        errorCategory = errorCategory,
                        clientVersion = "0.1.42",
                        clientBuild = 43
                    ),
                    snapshot.sessionToken
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; the generic catch below
                // would otherwise swallow it.
                throw e
            } catch (_: Exception) {
                // Failures are dropped without retry. The pending ids are cleared only on success,
                // so a later report can send them again.
                return@launch
            }
            // The auth state may have changed during the request, so a stale response must not
            // clear the pending update.
            if (!isAuthRequestCurrent(snapshot)) return@launch
            if (response.ok && clearPendingOnSuccess) {
                settings.pendingUpdateReleaseId = null
                settings.pendingUpdateVersionCode = null
            }
        }
    }

    private fun reportCompletedManagedUpdate() {
        val expectedBuild = settings.pendingUpdateVersionCode ?: return
        // Build 43 is the running build. A pending version code above it means the update is not
        // installed yet, so nothing is reported and the pending ids stay stored.
        if (43 < expectedBuild) return
        sendUpdateEvent(
            releaseId = settings.pendingUpdateReleaseId,
            event = "updated",
            clearPendingOnSuccess = true
        )
    }

    private fun watchVpnState() {
        // Cancelling first keeps a single monitor loop running when this is called again.
        vpnStateMonitorJob?.cancel()
        vpnStateMonitorJob = viewModelScope.launch {
            // Polls once a second for about 125 seconds before deciding the start timed out.
            repeat(125) {
                delay(1000)
                syncVpnStatus()
            }
            // Still Checking after the whole window means the core never confirmed. The service is
            // told validation failed, and the UI falls back to Disconnected.
            if (_state.value.status == ConnectionStatus.Checking) {
                getApplication<Application>().startService(
                    SatrixVpnService.validationFailedIntent(
                        getApplication(),
                        "VPN-core не подтвердил запуск вовремя."
                    )
                )
                _state.update {
                    it.copy(
                        status = ConnectionStatus.Disconnected,
                        vpnErrorMessage = "VPN-core не подтвердил запуск вовремя."
                    )
                }
                recordTelemetry(
                    eventType = "mobile_vpn_failed",
                    errorCode = "vpn_start_timeout"
                )
            }
        }
    }

    override fun onCleared() {
        telegramLoginFlow.invalidate()
        pendingTelegramReviewTimeoutJob?.cancel()
        pendingTelegramSession = null
        super.onCleared()
        automaticProbeJob?.cancel()
        vpnStateMonitorJob?.cancel()
        vpnInternetValidationJob?.cancel()
        adminMessagePollingJob?.cancel()
        appUpdateCheckJob?.cancel()
        networkChangeJob?.cancel()
        // unregisterNetworkCallback throws if the callback was never registered, so that failure
        // is ignored here.
        runCatching {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }
}
