/*
 * Carries one connection session event as a serializable record, where identity, sequence and
 * timestamp are required and route, network and traffic details default to null or false.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default, such as sequence or occurredAt, is missing from the
 * input.
 */
@Serializable
data class ConnectionSessionEventBody(
    val event: String,
    val sessionId: String,
    val installationId: String,
    val platform: String,
    val appVersion: String? = null,
    val routeId: String? = null,
    val serverId: String? = null,
    val protocol: String? = null,
    val networkType: String? = null,
    val operator: String? = null,
    val trafficAvailable: Boolean = false,
    val counterEpoch: String? = null,
    val bytesReceived: Long? = null,
    val bytesSent: Long? = null,
    val disconnectReason: String? = null,
    val sequence: Int,
    val occurredAt: String
)
