/*
 * Serializable support ticket record; only assignedAgentName is nullable, and it defaults to null
 * when absent from input.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicket(
    val id: Long,
    val category: String,
    val categoryLabel: String,
    val status: String,
    val assignedAgentName: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val lastMessageAt: String
)
