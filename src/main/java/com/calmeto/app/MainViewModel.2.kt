package com.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.vpn.VpnStateStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = AppSettings(application)
    private val api = SatrixApi(settings)
    private val telegramLoginFlow = TelegramLoginFlowGuard()
    private val _state = MutableStateFlow(
        MainUiState(
            vpnUploadMbpsText = settings.vpnUploadLimitMbps?.toString().orEmpty(),
            vpnDownloadMbpsText = settings.vpnDownloadLimitMbps?.toString().orEmpty(),
            vpnUploadLimitMbps = settings.vpnUploadLimitMbps,
            vpnDownloadLimitMbps = settings.vpnDownloadLimitMbps,
            telegramLoginReview = telegramLoginFlow.pendingToken?.let {
                TelegramLoginReviewUiState()
            }
        )
    )
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    fun toggleSplitTunnelPackage(packageName: String) {
        val packages = _state.value.splitTunnelPackages
        val next = if (packageName in packages) packages - packageName else packages + packageName
        settings.splitTunnelPackages = next
        // While the VPN runs, the new list is saved to settings but not written into the VPN
        // config; applySplitTunnel restarts the VPN to pick it up.
        val restartRequired = VpnStateStore.isActive()
        if (!restartRequired) {
            persistCurrentVpnConfig(packages = next)
        }
        _state.update {
            it.copy(
                splitTunnelPackages = next,
                vpnConfigRestartRequired = restartRequired,
                info = splitTunnelMessage(
                    mode = it.splitTunnelMode,
                    packages = next,
                    needsApply = restartRequired
                )
            )
        }
        recordTelemetry(
            eventName = "mobile_split_tunnel_changed",
            action = "apps_changed",
            metrics = MobileTelemetryMetrics(splitTunnelAppCount = next.size)
        )
    }

    fun applySplitTunnel() {
        if (VpnStateStore.isActive()) {
            startVpn()
        } else {
            persistCurrentVpnConfig()
            _state.update { it.copy(info = "Настройки приложений сохранены.", vpnConfigRestartRequired = false) }
        }
    }

    fun loadInstalledApps(): Job = viewModelScope.launch {
        // The package query runs on the IO dispatcher to keep it off the main thread.
        val apps = withContext(Dispatchers.IO) { queryInstalledApps() }
        _state.update { it.copy(installedApps = apps) }
    }

    fun requestEmailCode(): Job = viewModelScope.launch {
        val snapshot = _state.value
        _state.update { it.copy(loading = true, info = null) }
        runCatching {
            api.requestEmailCode(snapshot.email, null, null)
        }.onSuccess {
            // A server message wins; otherwise the text depends on the ok flag.
            _state.update { current -> current.copy(loading = false, info = it.message ?: if (it.ok) "Код отправлен." else it.error) }
        }.onFailure {
            _state.update { current -> current.copy(loading = false, info = readableMessage(it)) }
        }
    }

    fun verifyEmailCode() {
        // Taken before launching so the request uses the fields as they were when the user acted.
        val snapshot = _state.value
        // A null generation means no new attempt may start, so nothing is launched. The generation
        // goes to both result handlers so they can tell whether this attempt is still current.
        val authGeneration = beginSessionProducingAuth() ?: return
        viewModelScope.launch {
            try {
                val response = api.verifyEmailCode(snapshot.email, snapshot.code)
                commitSessionProducingResponse(
                    response = response,
                    authGeneration = authGeneration,
                    fallbackMessage = "Не удалось войти по коду."
                )
            } catch (error: CancellationException) {
                // Rethrow cancellation so a cleared view model stops this attempt instead of
                // reporting it as a login failure through the generic catch below.
                throw error
            } catch (error: Exception) {
                showAuthFailureIfCurrent(authGeneration, error)
            }
        }
    }

    fun passwordLogin() {
        val snapshot = _state.value
        val authGeneration = beginSessionProducingAuth() ?: return
        viewModelScope.launch {
            try {
                val response = api.passwordLogin(snapshot.login, snapshot.password)
                commitSessionProducingResponse(
                    response = response,
                    authGeneration = authGeneration,
                    fallbackMessage = "Не удалось войти."
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showAuthFailureIfCurrent(authGeneration, error)
            }
        }
    }

    fun offerTelegramLogin(token: String): Boolean {
        // Drop any pending Telegram session first so it cannot be committed alongside the new
        // token.
        discardPendingTelegramSession()
        val offer = telegramLoginFlow.offer(
            token = token,
            currentlyAuthenticated = hasAuthenticatedAccount()
        )
        if (offer == TelegramLoginOfferResult.ReviewRequired) {
            _state.update {
                it.copy(
                    restoringSession = false,
                    loading = false,
                    info = null,
                    telegramLoginReview = TelegramLoginReviewUiState(
                        stage = if (telegramLoginFlow.hasActiveAttempt) {
                            TelegramLoginReviewStage.WaitingForPreviousAttempt
                        } else {
                            TelegramLoginReviewStage.AwaitingConfirmation
                        }
                    )
                )
            }
        } else if (offer == TelegramLoginOfferResult.RejectedAuthenticated) {
            _state.update {
                it.copy(
                    loading = false,
                    info = "Вы уже вошли в аккаунт. Сначала выйдите, затем откройте " +
                        "новую ссылку Telegram.",
                    telegramLoginReview = null
                )
            }
        }
        // True only when a review is shown; other outcomes leave the review state as it was, apart
        // from the rejection above.
        return offer == TelegramLoginOfferResult.ReviewRequired
    }

}
