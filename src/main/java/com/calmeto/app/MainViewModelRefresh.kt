/*
 * Refreshes the signed-in session from the server and applies the outcome to the view model's UI
 * state. A stale auth snapshot stops the work both before and after the network call, so results
 * for a superseded login are dropped. An authenticated response caches the user, publishes the
 * server's auth options and then loads routes. An unauthenticated response or an auth-invalid
 * error clears the stored session instead. Other failures record telemetry and keep the current,
 * cached or placeholder user so the VPN stays usable.
 */
package com.calmeto.app

import com.calmeto.app.data.ApiHttpException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.refreshSession(authSnapshot: AuthRequestSnapshot?) {
    if (authSnapshot == null || !isAuthRequestCurrent(authSnapshot)) return
    _state.update { it.copy(loading = true, message = null, baseUrl = settings.baseUrl) }
    val result = try {
        Result.success(api.session(authSnapshot.sessionToken))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
    // Checked again because the auth state may have changed while the request was in flight.
    if (!isAuthRequestCurrent(authSnapshot)) return
    result.onSuccess { response ->
        val user = response.user.takeIf { response.authenticated }
        if (user != null) {
            settings.cachedUser = user
            _state.update {
                it.copy(
                    loading = false,
                    user = user,
                    emailEnabled = response.auth.emailEnabled,
                    passwordEnabled = response.auth.passwordEnabled,
                    qrApprovalEnabled = response.auth.qrApprovalEnabled,
                    telegramUrl = response.auth.telegramUrl
                )
            }
            loadRoutes()
        } else {
            // The UI is updated only if clearing the stored session succeeded.
            if (clearSessionSafely()) {
                _state.update {
                    it.copy(
                        loading = false,
                        user = null,
                        emailEnabled = response.auth.emailEnabled,
                        passwordEnabled = response.auth.passwordEnabled,
                        qrApprovalEnabled = response.auth.qrApprovalEnabled,
                        telegramUrl = response.auth.telegramUrl
                    )
                }
            }
        }
    }
    result.onFailure { error ->
        if (error.isAuthInvalid()) {
            recordTelemetry("mobile_session_refresh_failed", errorCode = "auth_invalid_${(error as ApiHttpException).statusCode}")
            if (clearSessionSafely()) {
                _state.update {
                    it.copy(
                        loading = false,
                        user = null,
                        message = "Сессия истекла. Войдите заново."
                    )
                }
            }
            return
        }
        // Fall back to the cached user, or a placeholder while a session token is still stored.
        val preservedUser = _state.value.user ?: settings.cachedUser ?: placeholderUser().takeIf {
            !settings.sessionToken.isNullOrBlank()
        }
        recordTelemetry("mobile_session_refresh_failed", errorCode = error.telemetryErrorCode())
        _state.update {
            it.copy(
                loading = false,
                user = preservedUser,
                message = preservedUser?.let {
                    "Не удалось обновить данные. VPN остается доступен."
                } ?: error.readableMessage()
            )
        }
    }
}
