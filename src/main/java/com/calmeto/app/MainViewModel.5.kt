package com.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.EmailVerifyResponse
import com.calmeto.app.data.SatrixApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = AppSettings(application)
    private val api = SatrixApi(settings.apiBase)
    private val telegramLoginFlow = TelegramLoginFlowGuard()
    private val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()

    /**
     * Stores the session issued in [response] when its auth generation is still current
     * and no account is signed in yet. Any issued token that is not stored is revoked.
     * Returns `true` only when the session was saved.
     */
    private suspend fun commitSessionProducingResponse(
        response: EmailVerifyResponse,
        authGeneration: Long,
        fallbackMessage: String?,
    ): Boolean {
        val issuedToken = response.sessionToken?.takeIf { it.isNotBlank() }
        // The token is read before the currency check so that a stale or duplicate response still
        // has its session revoked on the server instead of being left open.
        if (!telegramLoginFlow.isGenerationCurrent(authGeneration) || hasAuthenticatedAccount()) {
            revokeIssuedTelegramSession(issuedToken)
            return false
        }
        val token = issuedToken
        val user = response.user
        if (!response.ok || token == null || user == null) {
            revokeIssuedTelegramSession(token)
            if (telegramLoginFlow.isGenerationCurrent(authGeneration)) {
                _state.update {
                    it.copy(
                        loading = false,
                        authPending = false,
                        telegramLoginUrl = "",
                        emailCode = "",
                        error = response.message ?: response.error ?: fallbackMessage,
                    )
                }
            }
            return false
        }
        if (!telegramLoginFlow.isGenerationCurrent(authGeneration) || hasAuthenticatedAccount()) {
            revokeIssuedTelegramSession(token)
            return false
        }
        // The generation is advanced before the token is stored, so any other auth attempt still
        // in flight becomes stale and cannot overwrite this session. Failure UI below is shown
        // only if nothing newer started meanwhile.
        val activationGeneration = telegramLoginFlow.beginCompetingAuth()
        // A false result means the token could not be persisted, so the issued session is revoked
        // rather than left active without local storage.
        val sessionActivated = settings.updateSessionToken(token)
        if (!sessionActivated) {
            revokeIssuedTelegramSession(token)
            if (telegramLoginFlow.isGenerationCurrent(activationGeneration)) {
                _state.update {
                    it.copy(
                        loading = false,
                        authPending = false,
                        telegramLoginUrl = "",
                        emailCode = "",
                        error = "Не удалось безопасно сохранить сессию. Разблокируйте устройство и повторите вход.",
                    )
                }
            }
            return false
        }
        val cachedAuthenticatedUser = user
        // The user is cached only after the token has been stored, so a cached user never exists
        // without a saved session.
        settings.setCachedUser(cachedAuthenticatedUser)
        _state.update {
            it.copy(
                loading = false,
                authPending = false,
                user = cachedAuthenticatedUser,
                telegramLoginUrl = "",
                emailAddress = "",
                emailCode = "",
                error = null,
                accountNotice = null,
            )
        }
        // Routes and telemetry run only after the session is stored and the state shows the
        // signed-in user.
        loadRoutes()
        flushTelemetry()
        return true
    }

    private fun showAuthFailureIfCurrent(authGeneration: Long, error: Exception) {
        // Failures from superseded attempts are dropped so they cannot clear the UI of a newer
        // attempt.
        if (!telegramLoginFlow.isGenerationCurrent(authGeneration)) return
        _state.update {
            it.copy(
                loading = false,
                authPending = false,
                telegramLoginUrl = "",
                emailCode = "",
                error = authReadableMessage(error),
            )
        }
    }

    fun refresh(): Job {
        // The snapshot is taken before launching, which ties this request to the auth state at
        // call time. A null snapshot makes the job finish without any request.
        val snapshot = captureAuthRequest(requireSession = false)
        return viewModelScope.launch {
            snapshot ?: return@launch
            runCatching {
                val session = api.session(snapshot.sessionToken).getOrThrow()
                val account = api.account(snapshot.sessionToken).getOrThrow()
                // Checked after both calls, so session and account are applied together or not at
                // all.
                if (!isAuthRequestCurrent(snapshot)) return@launch
                _state.update {
                    it.copy(
                        session = session,
                        account = account,
                        loading = false,
                        error = null,
                        lastUpdated = System.currentTimeMillis(),
                    )
                }
                settings.setCachedUser(account.user)
            }.onFailure { error ->
                if (!isAuthRequestCurrent(snapshot)) return@launch
                _state.update { it.copy(error = error.message, loading = false) }
            }
        }
    }

    fun loadRoutes(): Job {
        val snapshot = captureAuthRequest()
        return viewModelScope.launch {
            snapshot ?: return@launch
            runCatching {
                val nodesResponse = api.relayNodes(snapshot.sessionToken).getOrThrow()
                // Returns from the coroutine, so onSuccess never runs for a stale snapshot.
                if (!isAuthRequestCurrent(snapshot)) return@launch
                Triple(nodesResponse.exits, emptyList<Any>(), null)
            }.onSuccess { (nodes, _, _) ->
                _state.update {
                    it.copy(nodes = nodes, error = null)
                }
            }.onFailure { error ->
                if (!isAuthRequestCurrent(snapshot)) return@launch
                _state.update { it.copy(error = error.message) }
            }
        }
    }

    suspend fun renameDevice(key: String, name: String) {
        val snapshot = captureAuthRequest()
            ?: throw IllegalStateException("Требуется вход")
        val sessionToken = snapshot.sessionToken!!
        val response = api.renameDevice(key, name, sessionToken)
        // A stale snapshot or a non-ok response both throw here.
        check(isAuthRequestCurrent(snapshot) && response.ok) { "Не удалось сохранить" }
        // Trimmed; a blank name is kept locally as null.
        val normalizedName = name.trim().ifBlank { null }
        _state.update { current ->
            val updatedAccount = current.account?.let { account ->
                account.copy(devices = account.devices.map { d ->
                    if (d.key == key) d.copy(deviceName = normalizedName) else d
                })
            }
            current.copy(account = updatedAccount)
        }
    }

    suspend fun revokeDevice(key: String) {
        val snapshot = captureAuthRequest()
            ?: throw IllegalStateException("Требуется вход")
        val sessionToken = snapshot.sessionToken!!
        val response = api.revokeDevice(key, sessionToken)
        // Unlike rename, a stale snapshot returns quietly without error.
        if (!isAuthRequestCurrent(snapshot)) return
        check(response.ok) { "Не удалось завершить сеанс" }
        // Revoking this device's own sessions ends the local session too.
        if (response.currentDeviceRevoked) {
            logout()
        } else {
            _state.update { current ->
                val updatedAccount = current.account?.let { account ->
                    // The revoked device stays listed, marked as having no active sessions.
                    account.copy(devices = account.devices.map { d ->
                        if (d.key == key) d.copy(activeSessions = 0, active = false) else d
                    })
                }
                current.copy(
                    account = updatedAccount,
                    error = "Сеансы устройства завершены. Для входа потребуется авторизация.",
                )
            }
        }
    }

}
