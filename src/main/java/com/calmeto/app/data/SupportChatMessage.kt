/*
 * Holds one serializable chat message of a support ticket, linked by ticketId; only senderName may
 * be absent when decoding.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportChatMessage(
    val id: Long,
    val ticketId: Long,
    val senderKind: String,
    val senderName: String? = null,
    val body: String,
    val createdAt: String,
)
