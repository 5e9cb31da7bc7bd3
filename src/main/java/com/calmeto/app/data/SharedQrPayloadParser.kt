/*
 * Returns the 43-character token from an https link to one of two fixed hosts with path
 * /connect/windows/<token>; any other input gives null.
 */
package com.calmeto.app.data

import java.net.URI

internal object SharedQrPayloadParser {
    private val pattern = Regex("^/connect/windows/([A-Za-z0-9_-]{43})$")

    fun parse(rawValue: String): String? {
        if (rawValue.length > 200) return null
        if (rawValue != rawValue.trim()) return null
        if (rawValue.any { char -> char.isISOControl() }) return null

        val uri = runCatching { URI(rawValue) }.getOrNull() ?: return null
        if (uri.scheme != "https") return null
        // rawAuthority includes any userinfo or port, so either one makes this exact match fail.
        if (uri.rawAuthority !in setOf("qr-host.example", "app.qr-host.example")) return null
        if (uri.rawQuery != null || uri.rawFragment != null) return null

        val path = uri.rawPath ?: return null
        return pattern.matchEntire(path)?.groupValues?.get(1)
    }
}
