/*
 * Holds one measurement result for a task as a serializable record of flags, byte count and
 * timings.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * latencyMs has a null default, so decoding accepts input that leaves it out.
 */
@Serializable
data class ResearchMeasurementBody(
    val taskId: String,
    val code: Int,
    val handshake: Boolean,
    val authenticated: Boolean,
    val tcp: Boolean,
    val udp: String,
    val bytes: Long,
    val elapsedMs: Long,
    val latencyMs: Long? = null
)
