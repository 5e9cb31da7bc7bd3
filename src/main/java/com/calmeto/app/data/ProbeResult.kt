package com.calmeto.app.data

/** Outcome of a reachability probe for a single VPN route. */
data class ProbeResult(
    val route: VpnRoute,
    val reachable: Boolean,
    val latencyMs: Long? = null,
    val error: String? = null
)
