/*
 * Serializable support request payload; name, email and message are all required, with no
 * defaults.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportRequestBody(
    val name: String,
    val email: String,
    val message: String,
)
