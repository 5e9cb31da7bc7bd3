/*
 * Immutable, kotlinx-serializable record of one managed location with product, hours, status and
 * amountRub.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Properties with null defaults may be missing from decoded input.
 */
@Serializable
data class MobileManagedLocation(
    val id: Long,
    val region: String,
    val productName: String,
    val hours: Int,
    val status: String,
    val amountRub: Int,
    val activatedAt: String? = null,
    val expiresAt: String? = null,
    val expiresLabel: String? = null,
)
