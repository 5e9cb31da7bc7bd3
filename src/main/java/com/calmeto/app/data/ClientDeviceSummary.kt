/*
 * Holds one device's summary record, encoded and decoded with kotlinx.serialization.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Only key and platform have no defaults, so decoding fails if either is missing; every other
 * field falls back to null, false or zero.
 */
@Serializable
data class ClientDeviceSummary(
    val key: String,
    val name: String? = null,
    val platform: String,
    val appVersion: String? = null,
    val versionCode: Int? = null,
    val channel: String? = null,
    val architecture: String? = null,
    val deviceClass: String? = null,
    val updateStatus: String? = null,
    val lastSeenAt: String? = null,
    val createdAt: String? = null,
    val isCurrent: Boolean = false,
    val activeSessionCount: Int = 0,
    val sessionLastSeenAt: String? = null,
    val canRevoke: Boolean = false,
)
