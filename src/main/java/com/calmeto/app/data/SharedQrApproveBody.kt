/*
 * Serializable request body carrying a public token; toString hides the token's value.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedQrApproveBody(
    val public_token: String
) {
    override fun toString(): String = "SharedQrApproveBody(public_token=<redacted>)"
}
