/*
 * Outcome of confirm: a started attempt, or why none started (nothing pending, signed in, busy).
 */
package com.calmeto.app

internal sealed interface TelegramLoginStartResult {
    data class Started(val attempt: TelegramLoginAttempt) : TelegramLoginStartResult
    data object NoPendingRequest : TelegramLoginStartResult
    data object RejectedAuthenticated : TelegramLoginStartResult
    data object Busy : TelegramLoginStartResult
}
