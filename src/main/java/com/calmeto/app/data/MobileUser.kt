/*
 * Serializable user record where only id and displayName are required, and every other field falls
 * back to null when the input leaves it out.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MobileUser(
    val id: Long,
    val displayName: String,
    val login: String? = null,
    val email: String? = null,
    val telegramUsername: String? = null,
    val authSource: String? = null,
    val role: String? = null,
    val deviceLabel: String? = null
)
