/*
 * Serializable request body that carries the login and password credentials.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PasswordLoginBody(
    val login: String,
    val password: String,
) {
    /**
     * Hides both values from any string output, such as logs.
     */
    override fun toString(): String {
        return "PasswordLoginBody(login=<redacted>, password=<redacted>)"
    }
}
