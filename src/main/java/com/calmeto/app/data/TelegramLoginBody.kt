/*
 * Serializable request body holding the login token, whose toString masks the token value.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TelegramLoginBody(val token: String) {
    override fun toString(): String = "TelegramLoginBody(token=<redacted>)"
}
