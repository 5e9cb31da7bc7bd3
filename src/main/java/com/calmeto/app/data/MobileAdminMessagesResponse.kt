/*
 * Holds a decoded admin-messages reply; each field has a default, so missing JSON keys don't fail
 * decoding.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MobileAdminMessagesResponse(
    val ok: Boolean = false,
    val messages: List<MobileAdminMessage> = emptyList(),
    val message: String? = null,
    val error: String? = null
)
