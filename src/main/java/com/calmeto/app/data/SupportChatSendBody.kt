/*
 * Serializable payload for sending a support chat message; category falls back to "vpn_question"
 * when omitted.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportChatSendBody(
    val body: String,
    val category: String = "vpn_question",
)
