/*
 * Holds one device's consent, app and engine versions, capabilities, battery, network and activity
 * state as a single serializable record.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any property without a default is missing, while absent region and asn simply
 * become null.
 */
@Serializable
data class ResearchDeviceBody(
    val installationId: String, val consentVersion: Int, val appVersion: String,
    val capabilities: List<String>, val engineBuildId: String, val profileVersion: Int,
    val batteryPercent: Int, val charging: Boolean, val metered: Boolean, val vpnActive: Boolean,
    val activity: String, val isolatedProbeReady: Boolean,
    val networkKind: String,
    val `operator`: String,
    val region: String? = null,
    val asn: Long? = null,
)
