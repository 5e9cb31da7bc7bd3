/*
 * Pulls a login token out of an HTTPS app link with one exact host and path, and returns null on
 * any mismatch.
 */
package com.calmeto.app.data

import java.net.URI

internal object TelegramLoginAppLinkParser {
    private const val APP_LINK_AUTHORITY = "app.example"
    private const val HTTPS_SCHEME = "https"
    private const val TELEGRAM_PATH = "/app/auth/telegram"
    private const val MAX_APP_LINK_LENGTH = 512
    private val telegramTokenPattern = Regex("^[A-Za-z0-9_-]{32}$")
    private val TELEGRAM_KEYS = setOf("token")

    fun parse(rawValue: String): String? {
        if (rawValue.isEmpty() || rawValue.length > MAX_APP_LINK_LENGTH) return null
        // Surrounding whitespace rejects the link instead of being trimmed off.
        if (rawValue != rawValue.trim()) return null
        if (rawValue.any { it.isISOControl() }) return null

        val uri = runCatching { URI(rawValue) }.getOrNull() ?: return null
        if (uri.isOpaque || uri.scheme != HTTPS_SCHEME) return null
        // The exact raw authority match also rejects forms like app.example:443.
        if (uri.rawAuthority != APP_LINK_AUTHORITY || uri.userInfo != null || uri.port != -1) {
            return null
        }
        if (uri.rawQuery != null || uri.rawPath != TELEGRAM_PATH) return null

        // The token travels in the fragment, and only the token key is allowed.
        val parameters = StrictUriParameters.parse(uri.rawFragment, TELEGRAM_KEYS) ?: return null
        val token = parameters["token"] ?: return null
        // The token must be exactly 32 letters, digits, underscores or hyphens.
        return token.takeIf { telegramTokenPattern.matches(it) }
    }
}
