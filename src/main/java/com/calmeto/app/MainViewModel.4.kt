package com.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.SatrixApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val telegramLoginFlow = TelegramLoginFlowGuard()
    private var pendingTelegramSession: PendingTelegramSession? = null
    private var pendingTelegramReviewTimeoutJob: Job? = null

    private val settings = AppSettings(app)
    private val api = SatrixApi(settings)
    private val _state = MutableStateFlow(MainUiState())

    // Best-effort server logout of a session token that will not be kept; failures are ignored.
    private suspend fun revokeIssuedTelegramSession(sessionToken: String?) {
        val token = sessionToken?.takeIf { it.isNotBlank() } ?: return
        runCatching { api.logoutWithSessionToken(token) }
    }

    private fun confirmIssuedTelegramSession(pending: PendingTelegramSession) {
        // Confirms only if this exact object is still pending, its generation is current and no
        // account signed in meanwhile; otherwise the token is revoked and the flow invalidated.
        if (pendingTelegramSession !== pending ||
            !telegramLoginFlow.isGenerationCurrent(pending.generation) ||
            hasAuthenticatedAccount()
        ) {
            discardPendingTelegramSession()
            telegramLoginFlow.invalidate()
            _state.update {
                it.copy(
                    error = "Аккаунт изменился. Вход через Telegram отменён."
                )
            }
            return
        }

        telegramLoginFlow.beginCompetingAuth()
        pendingTelegramReviewTimeoutJob?.cancel()
        pendingTelegramReviewTimeoutJob = null
        // Cleared before saving so a later discard or expiry cannot revoke the token being stored.
        pendingTelegramSession = null
        // A token that cannot be persisted cannot be kept, so it is revoked on the server.
        if (!settings.updateSessionToken(pending.sessionToken)) {
            viewModelScope.launch { revokeIssuedTelegramSession(pending.sessionToken) }
            _state.update {
                it.copy(
                    error = "Не удалось безопасно сохранить сессию. Разблокируйте устройство и повторите вход."
                )
            }
            return
        }
        settings.setCachedUser(pending.user)
        _state.update {
            it.copy(
                busy = false,
                authBusy = false,
                user = pending.user,
                error = null
            )
        }
        loadRoutes()
        flushTelemetry()
    }

    private fun discardPendingTelegramSession() {
        pendingTelegramReviewTimeoutJob?.cancel()
        pendingTelegramReviewTimeoutJob = null
        // The token is read before the field is cleared; the revoke runs in a coroutine because
        // this function does not suspend.
        val sessionToken = pendingTelegramSession?.sessionToken
        pendingTelegramSession = null
        if (!sessionToken.isNullOrBlank()) {
            viewModelScope.launch { revokeIssuedTelegramSession(sessionToken) }
        }
    }

    // Drops the pending session and revokes its token if it is not confirmed within two minutes.
    private fun schedulePendingTelegramSessionExpiry(pending: PendingTelegramSession) {
        pendingTelegramReviewTimeoutJob?.cancel()
        pendingTelegramReviewTimeoutJob = viewModelScope.launch {
            delay(120_000L)
            // Another path, such as confirm, discard or a newer flow, already handled this
            // session, so nothing is revoked here.
            if (pendingTelegramSession !== pending ||
                !telegramLoginFlow.isGenerationCurrent(pending.generation)
            ) {
                return@launch
            }

            // Cleared before the suspending revoke so a confirm arriving meanwhile sees a mismatch
            // and rejects it.
            pendingTelegramSession = null
            pendingTelegramReviewTimeoutJob = null
            telegramLoginFlow.invalidate()
            _state.update {
                it.copy(
                    error = "Подтверждение аккаунта истекло. Откройте новую ссылку Telegram."
                )
            }
            revokeIssuedTelegramSession(pending.sessionToken)
        }
    }

    /**
     * Returns null when an account is already signed in, and the caller must then not start
     * authentication.
     */
    private fun beginSessionProducingAuth(): Long? {
        if (hasAuthenticatedAccount()) {
            _state.update {
                it.copy(
                    error = "Вы уже вошли в аккаунт. Сначала выйдите, чтобы использовать другой способ входа."
                )
            }
            return null
        }
        // An unconfirmed Telegram session from an earlier link is revoked before a new attempt
        // begins.
        discardPendingTelegramSession()
        val generation = telegramLoginFlow.beginCompetingAuth()
        _state.update { it.copy(busy = false, authBusy = true, error = null) }
        return generation
    }

}
