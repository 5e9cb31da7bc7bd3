/*
 * Models an email verification reply; every field has a default, so kotlinx.serialization can
 * decode replies that omit any of them.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerifyResponse(
    val ok: Boolean = false,
    val sessionToken: String? = null,
    val user: MobileUser? = null,
    val message: String? = null,
    val error: String? = null
) {
    /**
     * Masks the session token and reports user, message and error only as present or absent, so
     * printing this object never shows their values.
     */
    override fun toString(): String =
        "EmailVerifyResponse(ok=$ok, sessionToken=<redacted>, userPresent=${user != null}, messagePresent=${!message.isNullOrBlank()}, errorPresent=${!error.isNullOrBlank()})"
}
