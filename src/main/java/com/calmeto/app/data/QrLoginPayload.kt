/*
 * Holds a scanned challenge ID and approval token; toString hides both values.
 */
package com.calmeto.app.data

data class QrLoginPayload(
    val challengeId: String,
    val approvalToken: String,
) {
    override fun toString(): String = "QrLoginPayload(challengeId=<redacted>, approvalToken=<redacted>)"
}
