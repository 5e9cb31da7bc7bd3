/*
 * Serializable request body carrying an email and code.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeBody(val email: String, val code: String) {
    /**
     * Masks both values so logging never prints them.
     */
    override fun toString(): String = "EmailCodeBody(email=<redacted>, code=<redacted>)"
}
