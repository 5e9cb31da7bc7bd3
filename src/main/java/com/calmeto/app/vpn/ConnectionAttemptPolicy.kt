/*
 * Caps connection attempts by a time budget counted from startedAt and at most 12 distinct route
 * ids, each tried once.
 */
package com.calmeto.app.vpn

class ConnectionAttemptPolicy(
    private val startedAt: Long,
    private val budgetMs: Long = BUDGET_MS,
) {
    private val attempted = linkedSetOf<String>()

    fun remainingMs(now: Long): Long = (budgetMs - (now - startedAt)).coerceAtLeast(0L)

    fun begin(routeId: String, now: Long): Boolean {
        // With startedAt 1000 and now 121000 no time remains, so this returns false; a repeated id
        // fails at add.
        if (remainingMs(now) <= 0L || attempted.size >= 12) return false
        return attempted.add(routeId)
    }

    fun hasAttempted(routeId: String): Boolean = routeId in attempted

    companion object {
        const val BUDGET_MS = 120_000L
    }
}
