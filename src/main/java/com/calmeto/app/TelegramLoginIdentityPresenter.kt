/*
 * Turns account details into text for the login review. safeDisplayName cleans and shortens a name
 * or falls back to a default, and maskedContact prefers a masked email, then a masked Telegram
 * username, else null.
 */
package com.calmeto.app

internal object TelegramLoginIdentityPresenter {
    private const val DEFAULT_NAME = "Аккаунт Telegram"
    private const val MAX_DISPLAY_NAME_LENGTH = 80
    private const val MAX_CONTACT_LENGTH = 254
    private val WHITESPACE = Regex("\\s+")
    private val TELEGRAM_USERNAME = Regex("^[A-Za-z0-9_]{1,32}$")

    fun safeDisplayName(value: String?): String {
        val printable = value.orEmpty().mapNotNull { character ->
            when {
                character.isISOControl() -> null
                character.isUnicodeFormattingCharacter() -> UNICODE_REPLACEMENT
                else -> character
            }
        }.joinToString("")
        return printable
            .trim()
            .replace(WHITESPACE, " ")
            .ifEmpty { null }
            ?.take(MAX_DISPLAY_NAME_LENGTH)
            ?: DEFAULT_NAME
    }

    fun maskedContact(email: String?, telegramUsername: String?): String? {
        return maskEmail(email) ?: maskTelegram(telegramUsername)
    }

    private fun maskEmail(value: String?): String? {
        val email = value
            ?.trim()
            ?.takeIf { it.length <= MAX_CONTACT_LENGTH }
            ?.takeIf { candidate -> candidate.none(Char::isWhitespace) && candidate.none(Char::isISOControl) }
            ?.takeUnless { candidate -> candidate.any { it.isUnicodeFormattingCharacter() } }
            ?: return null
        val separator = email.indexOf('@')
        // Needs exactly one @, neither first nor last: "a@b" passes, while "@b", "a@" and "a@b@c"
        // give null.
        if (separator <= 0 || separator != email.lastIndexOf('@') || separator == email.lastIndex) {
            return null
        }
        val local = email.substring(0, separator)
        val domain = email.substring(separator + 1)
        // Keeps the first local character and the whole domain, so a local part "alex" shows as
        // "a***".
        return "${local.take(1)}***@$domain"
    }

    private fun maskTelegram(value: String?): String? {
        val username = value
            ?.trim()
            ?.removePrefix("@")
            ?.takeIf { TELEGRAM_USERNAME.matches(it) }
            ?: return null
        // A leading @ is stripped before matching, so "@ab_cd" becomes "@ab***"; names over 32
        // characters or with other symbols give null.
        return "@${username.take(2)}***"
    }

    private fun Char.isUnicodeFormattingCharacter(): Boolean = when (Character.getType(this)) {
        Character.FORMAT.toInt(),
        -> true

        else -> false
    }

    private const val UNICODE_REPLACEMENT = '\uFFFD'
}
