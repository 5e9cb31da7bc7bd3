package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Numeric and network telemetry reported by the mobile client. Every field is optional.
 */
@Serializable
data class MobileTelemetryMetrics(
    val routeCount: Int? = null,
    val reachableCount: Int? = null,
    val fastestEndpointTcpMs: Long? = null,
    val endpointTcpMs: Long? = null,
    val internetProbeOkCount: Int? = null,
    val internetProbeFailedCount: Int? = null,
    val baselineInternetOkCount: Int? = null,
    val vpnInternetOkCount: Int? = null,
    val googleProbeMs: Long? = null,
    val yandexProbeMs: Long? = null,
    val vkProbeMs: Long? = null,
    val downloadProbeBytes: Long? = null,
    val downloadProbeMs: Long? = null,
    val downlinkKbps: Long? = null,
    val selectedAppCount: Int? = null,
    val queueSize: Int? = null,
    val coarseLocationLat: Double? = null,
    val coarseLocationLon: Double? = null,
    val coarseLocationAccuracyM: Double? = null,
    val coarseLocationAgeMs: Long? = null,
    val locationPermissionPrecision: String? = null,
    val locationConsentVersion: Int? = null,
    val validatedNetwork: Boolean? = null,
    val captivePortal: Boolean? = null,
    val privateDns: Boolean? = null,
    val hasIpv4: Boolean? = null,
    val hasIpv6: Boolean? = null,
    val networkMtu: Int? = null,
    val otherVpn: Boolean? = null,
    val automaticTime: Boolean? = null,
    val vpnActive: Boolean? = null,
    val vpnState: String? = null,
    val diagnosticFindingCount: Int? = null
)
