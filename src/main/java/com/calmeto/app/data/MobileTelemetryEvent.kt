/*
 * Holds one telemetry record as a serializable data class, covering the device, its network, the
 * chosen route and transport, split-tunnel settings, optional metrics and an error code.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Only eventType, deviceInstallId and createdAt have no defaults, so decoding needs them and every
 * other field may be left out; eventVersion then becomes 1 and coreId becomes "sing-box".
 */
@Serializable
data class MobileTelemetryEvent(
    val clientEventId: String? = null,
    val eventType: String,
    val eventVersion: Int = 1,
    val deviceInstallId: String,
    val appVersion: String? = null,
    val androidSdk: Int? = null,
    val deviceModelHash: String? = null,
    val networkKind: String? = null,
    val carrierHash: String? = null,
    val routeId: String? = null,
    val routeRegion: String? = null,
    val routeKind: String? = null,
    val coreId: String? = "sing-box",
    val transportId: String? = null,
    val selectionReason: String? = null,
    val splitTunnelMode: String? = null,
    val selectedAppCount: Int? = null,
    val metrics: MobileTelemetryMetrics? = null,
    val errorCode: String? = null,
    val createdAt: String
)
