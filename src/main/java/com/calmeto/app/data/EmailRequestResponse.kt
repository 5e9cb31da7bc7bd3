/*
 * Holds the reply to an email request; every field has a default, so JSON missing any key still
 * decodes.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EmailRequestResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val debugCode: String? = null,
)
