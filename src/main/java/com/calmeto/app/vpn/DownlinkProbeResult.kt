/*
 * Holds one downlink probe measurement: bytes read, elapsed milliseconds and the rate in kbps.
 */
package com.calmeto.app.vpn

data class DownlinkProbeResult(
    val bytes: Long,
    val durationMs: Long,
    val kbps: Long,
)
