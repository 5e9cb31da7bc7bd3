/*
 * Holds one device network check result: overall health, a summary, a findings list, per-check
 * flags, and an MTU that may be null.
 */
package com.calmeto.app.data

data class DeviceNetworkReport(
    val healthy: Boolean,
    val summary: String,
    val findings: List<String>,
    val validated: Boolean,
    val captivePortal: Boolean,
    val privateDns: Boolean,
    val hasIpv4: Boolean,
    val hasIpv6: Boolean,
    val mtu: Int?,
    val otherVpn: Boolean,
    val automaticTime: Boolean,
)
