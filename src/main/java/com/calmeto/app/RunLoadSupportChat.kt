/*
 * Fetches the support chat for the snapshot's session and writes its ticket and messages into
 * state. Like the route loader, it drops the result if the session changed during the request. The
 * showLoading flag decides whether the loading indicator is set and whether errors reach the
 * message field. When it is false, failures and non-ok replies leave state unchanged.
 */
package com.calmeto.app

import com.calmeto.app.data.SupportChatResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.runLoadSupportChat(
    authSnapshot: AuthRequestSnapshot?,
    showLoading: Boolean,
) {
    val snapshot = authSnapshot ?: return
    if (!isAuthRequestCurrent(snapshot)) return

    if (showLoading) {
        _state.update { it.copy(supportLoading = true, message = null) }
    }
    val chatResult: Result<SupportChatResponse> = try {
        Result.success(api.supportChat(snapshot.sessionToken!!))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
    // Ignore the outcome if the session changed while the request was running.
    if (!isAuthRequestCurrent(snapshot)) return

    chatResult.onSuccess { response ->
        if (response.ok) {
            _state.update {
                it.copy(
                    supportTicket = response.ticket,
                    supportMessages = response.messages,
                    supportLoading = false,
                )
            }
        } else if (showLoading) {
            _state.update { it.copy(supportLoading = false, message = response.error) }
        }
    }.onFailure { error ->
        if (showLoading) {
            _state.update { it.copy(supportLoading = false, message = error.readableMessage()) }
        }
    }
}
