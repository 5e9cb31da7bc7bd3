package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Login and password default to null, so a body may carry only the email.
 */
@Serializable
data class EmailRequestBody(
    val email: String,
    val login: String? = null,
    val password: String? = null,
) {
    // Keeps the email and password out of logs.
    override fun toString(): String =
        "EmailRequestBody(email=<redacted>, loginPresent=${!login.isNullOrBlank()}, password=<redacted>)"
}
