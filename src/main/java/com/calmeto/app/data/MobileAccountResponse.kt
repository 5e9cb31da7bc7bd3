/*
 * Serializable account snapshot grouping wallet, subscription, managed locations, waitlist entries
 * and client devices.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing fields still decodes, with ok false.
 */
@Serializable
data class MobileAccountResponse(
    val ok: Boolean = false,
    val wallet: MobileWalletSummary = MobileWalletSummary(),
    val subscription: MobileSubscriptionSummary = MobileSubscriptionSummary(),
    val locations: List<MobileManagedLocation> = emptyList(),
    val waitlist: List<MobileManagedLocationWait> = emptyList(),
    val devices: List<ClientDeviceSummary> = emptyList()
)
