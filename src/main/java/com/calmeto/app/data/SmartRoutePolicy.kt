/*
 * Serializable route settings; every field has a default, so absent keys still decode.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SmartRoutePolicy(val mode: String = "auto", val probeOrder: List<String> = emptyList(), val minStableLatencyMs: Int = 180, val failoverAfterErrors: Int = 2)
