/*
 * Serializable wallet snapshot that holds the balance, held and available amounts as whole kopeck
 * counts, and defaults to zero in RUB.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MobileWalletSummary(
    val balanceKopecks: Long = 0,
    val heldKopecks: Long = 0,
    val availableKopecks: Long = 0,
    val currency: String = "RUB",
)
