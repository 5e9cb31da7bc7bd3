/*
 * Session status payload; every field has a default, so omitted JSON keys still decode.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val authenticated: Boolean = false,
    val user: MobileUser? = null,
    val auth: AuthCapabilities = AuthCapabilities(),
)
