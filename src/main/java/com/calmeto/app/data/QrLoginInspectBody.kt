package com.calmeto.app.data

import kotlinx.serialization.Serializable

/** QR-login request body: challenge id plus approval token. */
@Serializable
data class QrLoginInspectBody(val challengeId: String, val approvalToken: String) {
    /** Never log challenge material — release-safe `toString` for diagnostics. */
    override fun toString(): String = "QrLoginInspectBody(challengeId=<redacted>, approvalToken=<redacted>)"
}
