/*
 * Sends the support chat text for the current session and shows the reply in UI state. The input
 * is trimmed and must be at least two characters long, and a signed-in user is required, before
 * loading is shown and telemetry is recorded. A stale auth snapshot drops the result. A successful
 * reply clears the draft and stores the ticket and messages, while a rejected reply or an
 * exception shows an error message.
 */
package com.calmeto.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.sendSupportMessage(authSnapshot: AuthRequestSnapshot?, current: MainUiState) {
    if (authSnapshot == null || !isAuthRequestCurrent(authSnapshot)) return
    val message = current.supportText.trim()
    // For example, " a " trims to "a", whose length is 1, so it is refused.
    if (message.length < 2) {
        _state.update { it.copy(message = "Напишите сообщение.") }
        return
    }
    if (current.user == null) {
        _state.update { it.copy(message = "Войдите в приложение, чтобы открыть чат поддержки.") }
        return
    }
    _state.update { it.copy(supportLoading = true, message = null) }
    recordTelemetry("mobile_support_opened")
    val sessionToken = authSnapshot.sessionToken
    val result = try {
        Result.success(api.sendSupportChatMessage(message, sessionToken!!))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
    // Checked again so that a reply for a superseded login is not applied.
    if (!isAuthRequestCurrent(authSnapshot)) return
    result.onSuccess { response ->
        if (response.ok) {
            recordTelemetry("mobile_support_sent")
            _state.update {
                it.copy(
                    supportLoading = false,
                    message = null,
                    supportText = "",
                    supportTicket = response.ticket,
                    supportMessages = response.messages
                )
            }
        } else {
            _state.update {
                it.copy(
                    supportLoading = false,
                    message = response.error ?: "Не удалось отправить сообщение."
                )
            }
        }
    }
    result.onFailure { error ->
        _state.update {
            it.copy(
                supportLoading = false,
                message = error.readableMessage()
            )
        }
    }
}
