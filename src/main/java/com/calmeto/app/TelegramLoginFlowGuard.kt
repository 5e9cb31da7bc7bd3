/*
 * Gates a Telegram login in two steps: offer keeps a pending token for review, and confirm turns
 * it into one active attempt until finish releases it. Offer, confirm, decline and invalidate each
 * bump a generation counter, so a saved generation or attempt fails the current-checks once any of
 * them has run since.
 */
package com.calmeto.app

import java.security.MessageDigest

internal class TelegramLoginFlowGuard {
    private var generation: Long = 0L
    private var pendingToken: String? = null
    private var activeAttempt: TelegramLoginAttempt? = null

    val hasPendingRequest: Boolean
        get() = pendingToken != null

    val hasActiveAttempt: Boolean
        get() = activeAttempt != null

    fun offer(token: String, alreadyAuthenticated: Boolean): TelegramLoginOfferResult {
        if (alreadyAuthenticated) return TelegramLoginOfferResult.RejectedAuthenticated
        if (token.isBlank()) return TelegramLoginOfferResult.RejectedInvalid
        generation = generation.incremented()
        pendingToken = token
        return TelegramLoginOfferResult.ReviewRequired
    }

    fun confirm(alreadyAuthenticated: Boolean): TelegramLoginStartResult {
        if (alreadyAuthenticated) {
            // Being signed in already also discards the pending token, so it can't be confirmed
            // later.
            invalidate()
            return TelegramLoginStartResult.RejectedAuthenticated
        }
        // Checked before the pending token is read, so a Busy result leaves the token in place for
        // a later confirm.
        if (activeAttempt != null) return TelegramLoginStartResult.Busy
        val token = pendingToken ?: return TelegramLoginStartResult.NoPendingRequest
        pendingToken = null
        generation = generation.incremented()
        return TelegramLoginStartResult.Started(
            TelegramLoginAttempt(generation, token),
        ).also { activeAttempt = it.attempt }
    }

    fun decline() {
        generation = generation.incremented()
        pendingToken = null
    }

    fun invalidate() {
        generation = generation.incremented()
        pendingToken = null
    }

    fun beginCompetingAuth(): Long {
        invalidate()
        return generation
    }

    fun generationSnapshot(): Long = generation

    fun isGenerationCurrent(candidate: Long): Boolean = candidate == generation

    fun isSessionSnapshotCurrent(
        candidateGeneration: Long,
        capturedSessionToken: String?,
        currentSessionToken: String?,
    ): Boolean {
        return isGenerationCurrent(candidateGeneration) &&
            sameNullableToken(capturedSessionToken, currentSessionToken)
    }

    fun isCurrent(attempt: TelegramLoginAttempt): Boolean {
        // Needs both the same object and an unchanged generation, so an invalidate after confirm
        // keeps activeAttempt set but makes this false.
        return activeAttempt === attempt && attempt.generation == generation
    }

    fun finish(attempt: TelegramLoginAttempt) {
        if (activeAttempt === attempt) activeAttempt = null
    }

    /**
     * Wraps Long.MAX_VALUE to 1 instead of overflowing, so the counter never turns negative.
     */
    private fun Long.incremented(): Long = if (this == Long.MAX_VALUE) 1L else this + 1L

    private fun sameNullableToken(left: String?, right: String?): Boolean {
        // Two nulls match and null never matches a string; two strings are compared as UTF-8 bytes
        // with MessageDigest.isEqual.
        if (left == null || right == null) return left == right
        return MessageDigest.isEqual(left.toByteArray(Charsets.UTF_8), right.toByteArray(Charsets.UTF_8))
    }
}
