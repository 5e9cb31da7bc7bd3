/*
 * Models a generic API reply; defaults let absent keys decode as false or null.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GenericApiResponse(
    val ok: Boolean = false,
    val ticketId: Long? = null,
    val accepted: Int? = null,
    val rejected: Int? = null,
    val message: String? = null,
    val error: String? = null,
)
