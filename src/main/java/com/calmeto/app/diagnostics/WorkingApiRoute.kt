package com.calmeto.app.diagnostics

import java.security.MessageDigest

/**
 * Keeps one route id that last proved to work, tied to a network handle and a token. It is reused
 * only within lifetimeMs, which defaults to 120000 ms. Each remember replaces the previous proof.
 */
class WorkingApiRoute(private val lifetimeMs: Long = 120_000) {
  private data class Proof(
    val routeId: String,
    val network: Long,
    val owner: List<Byte>,
    val atMs: Long,
  )

  @Volatile private var proof: Proof? = null

  fun remember(routeId: String, network: Long, token: String, nowMs: Long) {
    proof = Proof(routeId, network, owner(token), nowMs)
  }

  fun recent(network: Long, token: String, nowMs: Long): String? {
    val current = proof ?: return null
    // The token is kept as a SHA-256 digest in a List, because List compares by content while a
    // ByteArray in a data class compares by identity.
    if (current.network != network || current.owner != owner(token)) return null
    // For example, with atMs 1000, a nowMs of 121000 still returns the id and 121001 does not; a
    // clock earlier than atMs also returns null.
    return current.routeId.takeIf { nowMs - current.atMs in 0..lifetimeMs }
  }

  private fun owner(token: String): List<Byte> = MessageDigest.getInstance("SHA-256")
    .digest(token.toByteArray(Charsets.UTF_8))
    .toList()
}
