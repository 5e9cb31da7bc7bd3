/*
 * Serializable decision on a QR login challenge, pairing the challenge id with an approval token.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class QrLoginDecisionBody(
    val challengeId: String,
    val approvalToken: String,
    val approved: Boolean,
) {
    /**
     * Hides the id and token so logged bodies show only the decision flag.
     */
    override fun toString(): String =
        "QrLoginDecisionBody(challengeId=<redacted>, approvalToken=<redacted>, approved=$approved)"
}
