/*
 * Checks ApiOriginPolicy through its public functions. normalize and normalizeOrDefault decide
 * which origins are accepted, recoveryOrigins gives the order in which origins are tried,
 * retryReadStatus decides which statuses justify trying another origin, and resolve joins a path
 * to an origin. Each test calls only the policy object, so the tests share no state and need no
 * order.
 */
package com.calmeto.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiOriginPolicyTest {
    @Test
    fun onlyBareProductionOriginsPassAndLoopbackOnlyWhenAllowed() {
        // Surrounding spaces, upper-case host letters and a trailing slash are all removed, so
        // this input reduces to the bare lower-case origin.
        assertEquals("https://api.vendor.example", ApiOriginPolicy.normalize(" https://API.vendor.example/ ", false))
        // Loopback is allowed here, yet a plain http scheme, an explicit port, a path, a query,
        // user info or a host outside the accepted set each still give null.
        listOf(
            "http://app.vendor.example",
            "https://app.vendor.example:443",
            "https://app.vendor.example/api",
            "https://app.vendor.example?x=1",
            "https://user@app.vendor.example",
            "https://evil.example",
        ).forEach { assertNull(it, ApiOriginPolicy.normalize(it, allowDebugLoopback = true)) }
        // Loopback passes only when allowDebugLoopback is true, and even then port 0 is refused.
        assertNull(ApiOriginPolicy.normalize("http://127.0.0.1:8080", allowDebugLoopback = false))
        assertEquals("http://127.0.0.1:8080", ApiOriginPolicy.normalize("http://127.0.0.1:8080", true))
        assertNull(ApiOriginPolicy.normalize("http://localhost:0", true))
        // An origin that normalize rejects falls back to DEFAULT_ORIGIN instead of null.
        assertEquals(ApiOriginPolicy.DEFAULT_ORIGIN, ApiOriginPolicy.normalizeOrDefault("https://app.example", false))
    }

    @Test
    fun recoveryOrdersPreferredThenCurrentThenFallbacksAndRetriesOnlyGatewayErrors() {
        // The preferred origin comes first, then the current one, then the remaining fallbacks,
        // with none repeated.
        assertEquals(
            listOf(
                "https://vendor.example",
                "https://api.vendor.example",
                "https://edge.vendor.example",
                "https://app.vendor.example",
            ),
            ApiOriginPolicy.recoveryOrigins("https://api.vendor.example", preferred = "https://vendor.example"),
        )
        // A loopback current origin yields only itself, with no production fallbacks. The
        // bracketed IPv6 form behaves the same way.
        assertEquals(
            listOf("http://localhost:8443"),
            ApiOriginPolicy.recoveryOrigins("http://localhost:8443", allowDebugLoopback = true),
        )
        assertEquals(
            listOf("http://[::1]:8443"),
            ApiOriginPolicy.recoveryOrigins("http://[::1]:8443", allowDebugLoopback = true),
        )
        // Only the gateway statuses 502, 503 and 504 retry. Plain 500 does not.
        assertTrue(listOf(502, 503, 504).all(ApiOriginPolicy::retryReadStatus))
        assertFalse(listOf(200, 401, 500).any(ApiOriginPolicy::retryReadStatus))
    }

    @Test
    fun resolveKeepsPathsUnderTheOrigin() {
        assertEquals(
            "https://app.vendor.example/api/mobile/account",
            ApiOriginPolicy.resolve("https://nowhere.example", "/api/mobile/account", false),
        )
        // A path starting with "//" would name another host, so resolve throws instead of
        // returning a URL.
        assertTrue(runCatching { ApiOriginPolicy.resolve(null, "//evil.example/x", false) }.isFailure)
    }
}
