/*
 * Holds a captured non-blank session token and later checks whether a given token still equals it.
 */
package com.calmeto.app.data

import java.security.MessageDigest

internal class SessionTokenLease private constructor(internal val token: String) {
    fun isCurrent(currentToken: String?): Boolean {
        val current = currentToken?.takeIf(String::isNotBlank) ?: return false
        // MessageDigest.isEqual compares the UTF-8 bytes in time that doesn't depend on where they
        // differ.
        return MessageDigest.isEqual(token.toByteArray(Charsets.UTF_8), current.toByteArray(Charsets.UTF_8))
    }

    companion object {
        /**
         * Null or blank input yields no lease.
         */
        fun capture(sessionToken: String?): SessionTokenLease? =
            sessionToken?.takeIf(String::isNotBlank)?.let(::SessionTokenLease)
    }
}
