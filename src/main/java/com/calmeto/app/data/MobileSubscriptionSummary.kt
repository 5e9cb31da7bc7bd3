/*
 * Serializable summary where a missing state decodes as "unavailable" and missing expiry fields
 * decode as null.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MobileSubscriptionSummary(
    val state: String = "unavailable",
    val expiresAt: String? = null,
    val expiresLabel: String? = null,
)
