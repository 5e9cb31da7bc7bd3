/*
 * Checks that SharedQrPayloadParser returns a token only from an https link on qr-host.example or
 * its app subdomain, with the path /connect/windows/ and nothing after the token.
 */
package com.calmeto.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SharedQrPayloadParserTest {
    /**
     * The token is 43 characters and includes a lower-case letter, an underscore and a hyphen.
     */
    private val token = "A".repeat(40) + "b_-"

    @Test
    fun acceptsOnlyTheExactSharedLinkForm() {
        assertEquals(token, SharedQrPayloadParser.parse("https://qr-host.example/connect/windows/$token"))
        assertEquals(token, SharedQrPayloadParser.parse("https://app.qr-host.example/connect/windows/$token"))
        // Upper-case host letters and a leading space are refused, so this parser neither
        // lowercases nor trims, unlike ApiOriginPolicy.normalize.
        listOf(
            "http://qr-host.example/connect/windows/$token",
            "https://qr-host.example:443/connect/windows/$token",
            "https://QR-host.example/connect/windows/$token",
            "https://qr-host.example/connect/windows/${token}x",
            "https://qr-host.example/connect/windows/$token?x=1",
            " https://qr-host.example/connect/windows/$token",
            "https://other.example/connect/windows/$token",
        ).forEach { assertNull(it, SharedQrPayloadParser.parse(it)) }
    }
}
