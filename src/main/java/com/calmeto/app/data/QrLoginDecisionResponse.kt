package com.calmeto.app.data

import kotlinx.serialization.Serializable

/** QR-login decision response. */
@Serializable
data class QrLoginDecisionResponse(
    val ok: Boolean = false,
    val status: String? = null,
    val outcome: String? = null,
    val message: String? = null,
    val error: String? = null,
)
