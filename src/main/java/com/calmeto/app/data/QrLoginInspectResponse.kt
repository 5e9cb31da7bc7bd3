/*
 * JSON reply to a QR login inspection, whose fields all default when absent.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class QrLoginInspectResponse(
    val ok: Boolean = false,
    val challenge: QrLoginChallengeInfo? = null,
    val message: String? = null,
    val error: String? = null,
)
