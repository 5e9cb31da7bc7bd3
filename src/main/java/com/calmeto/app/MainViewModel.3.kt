package com.calmeto.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.SatrixApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val api = SatrixApi()

    private val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state.asStateFlow()
    private val telegramLoginFlow = TelegramLoginFlowGuard()
    private var pendingTelegramSession: PendingTelegramSession? = null

    fun confirmTelegramLogin() {
        // A session already issued and awaiting review is confirmed before any new attempt is
        // considered.
        val pending = pendingTelegramSession
        if (pending != null) {
            confirmIssuedTelegramSession(pending)
            return
        }

        when (val result = telegramLoginFlow.confirm(hasAuthenticatedAccount())) {
            is TelegramLoginStartResult.Started -> startTelegramLogin(result.attempt)
            // Another attempt is still running, so the user waits instead of starting a second
            // one.
            TelegramLoginStartResult.Busy -> _state.update {
                it.copy(
                    error = null,
                    telegramLoginReview = TelegramLoginReviewUiState(
                        stage = TelegramLoginReviewStage.WaitingForPreviousAttempt,
                    ),
                )
            }

            TelegramLoginStartResult.RejectedAuthenticated -> _state.update {
                it.copy(
                    error = "Аккаунт уже активен. Вход по другой ссылке отменён.",
                    telegramLoginReview = null,
                )
            }

            TelegramLoginStartResult.NoPendingRequest -> _state.update {
                it.copy(telegramLoginReview = null)
            }
        }
    }

    fun cancelTelegramLogin() {
        telegramLoginFlow.decline()
        // Cancelling also drops any session that was already issued and awaiting review.
        discardPendingTelegramSession()
        _state.update {
            it.copy(
                busy = false,
                telegramLoginReview = null,
                error = "Вход через Telegram отменён.",
            )
        }
    }

    private fun startTelegramLogin(attempt: TelegramLoginAttempt) {
        _state.update {
            it.copy(
                busy = false,
                error = null,
                telegramLoginReview = TelegramLoginReviewUiState(
                    stage = TelegramLoginReviewStage.Submitting,
                ),
            )
        }

        viewModelScope.launch {
            try {
                val response = api.telegramLogin(attempt.token)
                // A blank token is treated the same as a missing one.
                val sessionToken = response.sessionToken?.takeIf { it.isNotBlank() }
                // A session issued for a stale attempt or while already signed in must not stay alive
                if (!telegramLoginFlow.isCurrent(attempt)) {
                    revokeIssuedTelegramSession(sessionToken)
                    return@launch
                }
                // The account may have become authenticated while the request was in flight, so
                // the new session is revoked rather than kept.
                if (hasAuthenticatedAccount()) {
                    revokeIssuedTelegramSession(sessionToken)
                    _state.update {
                        it.copy(
                            telegramLoginReview = null,
                            error = "Аккаунт изменился во время входа. Ссылка Telegram отменена.",
                        )
                    }
                    return@launch
                }

                val user = response.user
                // Partial success counts as failure: any token that was issued is revoked so it
                // does not stay alive unused.
                if (!response.ok || sessionToken == null || user == null) {
                    revokeIssuedTelegramSession(sessionToken)
                    val error = response.message
                        ?: response.error
                        ?: "Не удалось войти через Telegram."
                    _state.update {
                        it.copy(
                            telegramLoginReview = null,
                            error = error,
                        )
                    }
                    return@launch
                }

                // The attempt generation ties this session to the attempt that produced it.
                val session = PendingTelegramSession(
                    attemptGeneration = attempt.generation,
                    sessionToken = sessionToken,
                    user = user,
                )
                pendingTelegramSession = session
                schedulePendingTelegramSessionExpiry(session)
                _state.update {
                    it.copy(
                        loading = false,
                        busy = false,
                        error = null,
                        telegramLoginReview = TelegramLoginReviewUiState(
                            stage = TelegramLoginReviewStage.ReviewingAccount,
                            displayName = TelegramLoginIdentityPresenter.safeDisplayName(user.displayName),
                            maskedContact = TelegramLoginIdentityPresenter.maskedContact(
                                email = user.email,
                                telegramUsername = user.telegramUsername,
                            ),
                        ),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate so the coroutine ends quietly instead of being
                // reported as a login error by the catch below.
                throw e
            } catch (e: Exception) {
                // Failures of a stale attempt are dropped so they cannot overwrite the state of
                // the current one.
                if (telegramLoginFlow.isCurrent(attempt)) {
                    _state.update {
                        it.copy(
                            busy = false,
                            telegramLoginReview = null,
                            error = authReadableMessage(e),
                        )
                    }
                }
            } finally {
                // This runs on every exit path, including the early returns and cancellation, so
                // the guard never stays stuck on a finished attempt.
                telegramLoginFlow.finish(attempt)
                // A new request that arrived while this attempt ran is offered for confirmation,
                // replacing whatever review stage was set above.
                if (telegramLoginFlow.hasPendingRequest) {
                    _state.update {
                        it.copy(
                            busy = false,
                            telegramLoginReview = TelegramLoginReviewUiState(
                                stage = TelegramLoginReviewStage.AwaitingConfirmation,
                            ),
                            error = null,
                        )
                    }
                }
            }
        }
    }
}
