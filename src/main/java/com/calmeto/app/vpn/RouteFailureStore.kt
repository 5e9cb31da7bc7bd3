/*
 * Remembers failed route ids for five minutes each: fail sets an expiry, success or a network
 * change clears it, and blocked checks unexpired entries.
 */
package com.calmeto.app.vpn

import java.util.concurrent.ConcurrentHashMap

object RouteFailureStore {
  private const val ttlMs = 5 * 60_000L
  private val failures = ConcurrentHashMap<String, Long>()

  fun fail(id: String, now: Long) {
    failures[id] = now + ttlMs
  }

  fun success(id: String) {
    failures -= id
  }

  fun blocked(id: String, now: Long) = (failures[id] ?: 0L) > now

  fun blockedIds(now: Long): Set<String> = failures.filterValues { it > now }.keys

  fun networkChanged() {
    failures.clear()
  }
}
