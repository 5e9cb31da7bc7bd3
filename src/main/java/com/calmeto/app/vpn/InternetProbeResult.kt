/*
 * Outcome of one internet reachability probe, identified by key, with optional latency or error
 * text.
 */
package com.calmeto.app.vpn

data class InternetProbeResult(
    val key: String,
    val reachable: Boolean,
    val latencyMs: Long? = null,
    val error: String? = null,
)
