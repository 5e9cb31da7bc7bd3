/*
 * Limits API base URLs to a fixed set of HTTPS production hosts, plus loopback hosts over http or
 * https when debug loopback is allowed. normalize rejects credentials, query, fragment, non-root
 * paths and control characters and returns a canonical origin without a trailing slash. resolve
 * appends a relative path to that origin. recoveryOrigins builds an ordered, de-duplicated
 * fallback list, and retryReadStatus marks gateway errors as retryable.
 */
package com.calmeto.app.data

import java.net.URI

internal object ApiOriginPolicy {
    const val DEFAULT_ORIGIN = "https://app.vendor.example"
    private const val MAX_ORIGIN_LENGTH = 256
    private const val MAX_PORT = 65_535
    private val productionHosts = setOf(
        "app.vendor.example",
        "api.vendor.example",
        "vendor.example",
        "edge.vendor.example",
    )
    private val debugLoopbackHosts = setOf("localhost", "127.0.0.1", "::1")

    fun normalizeOrDefault(rawValue: String?, allowDebugLoopback: Boolean): String =
        normalize(rawValue, allowDebugLoopback) ?: DEFAULT_ORIGIN

    fun recoveryOrigins(
        current: String,
        preferred: String? = null,
        allowDebugLoopback: Boolean = false,
    ): List<String> {
        val normalizedCurrent = normalizeOrDefault(current, allowDebugLoopback)
        // A loopback current origin gets no production fallbacks.
        if (URI(normalizedCurrent).host.removePrefix("[").removeSuffix("]") in debugLoopbackHosts) return listOf(normalizedCurrent)
        // preferred is normalized with loopback disallowed, so a loopback preferred value is
        // dropped.
        val normalizedPreferred = preferred?.let { normalize(it, allowDebugLoopback = false) }
        return listOfNotNull(normalizedPreferred, normalizedCurrent)
            .plus(listOf("https://edge.vendor.example", "https://api.vendor.example", DEFAULT_ORIGIN))
            .distinct()
    }

    /**
     * Only 502, 503 and 504 are retryable.
     */
    fun retryReadStatus(status: Int): Boolean = status in setOf(502, 503, 504)

    fun normalize(rawValue: String?, allowDebugLoopback: Boolean): String? {
        if (rawValue == null) return null
        val trimmed = rawValue.trim()
        if (trimmed.isEmpty() || trimmed.length > MAX_ORIGIN_LENGTH || trimmed.any(Char::isISOControl)) {
            return null
        }
        val uri = runCatching { URI(trimmed) }.getOrElse { return null }
        if (
            uri.isOpaque ||
            uri.userInfo != null ||
            uri.rawQuery != null ||
            uri.rawFragment != null ||
            uri.rawPath !in setOf("", "/")
        ) {
            return null
        }

        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host ?: return null
        val normalizedHost = host.removePrefix("[").removeSuffix("]").lowercase()
        if (scheme == "https" && normalizedHost in productionHosts && uri.port == -1) {
            return "https://$normalizedHost"
        }
        if (!allowDebugLoopback || normalizedHost !in debugLoopbackHosts) return null
        if (scheme != "http" && scheme != "https") return null
        // -1 means no port was given, while 0 and values above 65535 are rejected.
        if (uri.port !in -1..MAX_PORT || uri.port == 0) return null

        val formattedHost = if (normalizedHost.contains(':')) "[$normalizedHost]" else normalizedHost
        val explicitPort = uri.port.takeIf { it >= 1 }?.let { ":$it" }.orEmpty()
        return "$scheme://$formattedHost$explicitPort"
    }

    fun resolve(origin: String?, path: String, allowDebugLoopback: Boolean): String {
        // The path must start with exactly one slash, so the result always stays under the
        // normalized origin.
        require(path.startsWith('/') && !path.startsWith("//")) { "API path must be relative to the allowed origin" }
        return normalizeOrDefault(origin, allowDebugLoopback) + path
    }
}
