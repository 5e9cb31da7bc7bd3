/*
 * Decides whether a fetched login challenge may be shown for review. Its id must match the scanned
 * payload and its status must be pending. It must carry a non-blank device label of at most 120
 * characters, a six-digit code and a UTC millisecond timestamp in one fixed form.
 */
package com.calmeto.app.qr

import com.calmeto.app.data.QrLoginChallengeInfo
import com.calmeto.app.data.QrLoginPayload

internal object QrLoginReviewPolicy {
    private const val MAX_DEVICE_LABEL_LENGTH = 120
    private val verificationCodePattern = Regex(pattern = """^[0-9]{6}$""")
    private val expiresAtPattern = Regex(
        pattern = """^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\.[0-9]{3}Z$""",
    )

    fun isReviewable(
        payload: QrLoginPayload,
        challenge: QrLoginChallengeInfo,
    ): Boolean =
        challenge.challengeId == payload.challengeId &&
            challenge.status == "pending" &&
            challenge.deviceLabel.isNotBlank() &&
            challenge.deviceLabel.length <= MAX_DEVICE_LABEL_LENGTH &&
            challenge.deviceLabel.none(Char::isISOControl) &&
            challenge.deviceLabel.none { character ->
                Character.getType(character) == Character.FORMAT.toInt()
            } &&
            verificationCodePattern.matches(challenge.verificationCode) &&
            expiresAtPattern.matches(challenge.expiresAt)
}
