/*
 * Serializable wrapper that sends a batch of telemetry events under a single events field.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MobileTelemetryBatchBody(val events: List<MobileTelemetryEvent>)
