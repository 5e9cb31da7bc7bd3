/*
 * Holds a serializable support chat reply; every field has a default, so absent keys decode as
 * ok=false, null or an empty list.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportChatResponse(
    val ok: Boolean = false,
    val ticket: SupportTicket? = null,
    val messages: List<SupportChatMessage> = emptyList(),
    val error: String? = null,
)
