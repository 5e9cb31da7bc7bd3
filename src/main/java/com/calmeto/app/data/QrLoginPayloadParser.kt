package com.calmeto.app.data

import java.net.URI

object QrLoginPayloadParser {
    private const val QR_SCHEME = "calmeto"
    private const val QR_AUTHORITY = "auth"
    private const val QR_PATH = "/qr-login"
    private const val QR_VERSION = "1"
    private const val MAX_DEEP_LINK_LENGTH = 512
    private val qrChallengePattern = Regex("^[A-Za-z0-9_-]{24}$")
    private val qrApprovalTokenPattern = Regex("^[A-Za-z0-9_-]{43}$")
    private val QR_KEYS = setOf("v", "challenge", "token")

    fun parse(rawValue: String): QrLoginPayload? {
        if (rawValue.isEmpty() || rawValue.length > MAX_DEEP_LINK_LENGTH) return null
        // Surrounding whitespace or any control character rejects the string.
        if (rawValue != rawValue.trim() || rawValue.any(Char::isISOControl)) return null

        // Malformed syntax makes URI throw, which becomes a rejection.
        val uri = runCatching { URI(rawValue) }.getOrNull() ?: return null
        if (uri.isOpaque || uri.scheme != QR_SCHEME || uri.rawAuthority != QR_AUTHORITY) return null
        if (uri.userInfo != null || uri.port != -1 || uri.rawFragment != null) return null
        if (uri.rawPath != QR_PATH) return null

        val params = StrictUriParameters.parse(uri.rawQuery, QR_KEYS) ?: return null
        if (params["v"] != QR_VERSION) return null
        // Challenge must be exactly 24 and token exactly 43 letters, digits, underscores or
        // hyphens.
        val challengeId = params["challenge"]?.takeIf(qrChallengePattern::matches) ?: return null
        val approvalToken = params["token"]?.takeIf(qrApprovalTokenPattern::matches) ?: return null
        return QrLoginPayload(challengeId = challengeId, approvalToken = approvalToken)
    }
}
