/*
 * Returns a map only when the query holds each expected key exactly once with a non-empty value,
 * else null.
 */
package com.calmeto.app.data

internal object StrictUriParameters {
    private const val MAX_PARAMETER_LENGTH = 480
    private val ASCII_PRINTABLE_RANGE = 0x21..0x7e

    fun parse(rawValue: String?, expectedKeys: Set<String>): Map<String, String>? {
        if (rawValue.isNullOrEmpty() || rawValue.length > MAX_PARAMETER_LENGTH) return null
        if ('%' in rawValue || '+' in rawValue) return null
        if (rawValue.any { char -> char.code !in ASCII_PRINTABLE_RANGE }) return null

        val parsed = linkedMapOf<String, String>()
        for (entry in rawValue.split('&')) {
            val separatorIndex = entry.indexOf('=')
            // The first '=' splits, so "a=b=c" gives key a and value b=c; an '=' first or last
            // means an empty key or value.
            if (separatorIndex <= 0 || separatorIndex == entry.lastIndex) return null
            val key = entry.substring(0, separatorIndex)
            val value = entry.substring(separatorIndex + 1)
            if (key !in expectedKeys || parsed.put(key, value) != null) return null
        }
        // Unknown and duplicate keys already failed, so this rejects a missing expected key.
        return parsed.takeIf { it.keys == expectedKeys }
    }
}
