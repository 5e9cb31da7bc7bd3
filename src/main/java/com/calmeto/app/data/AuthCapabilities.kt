/*
 * Serializable sign-in options; when a field is absent, that option stays disabled and the
 * Telegram URL stays null.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthCapabilities(
    val telegramUrl: String? = null,
    val emailEnabled: Boolean = false,
    val passwordEnabled: Boolean = false,
    val qrApprovalEnabled: Boolean = false,
)
