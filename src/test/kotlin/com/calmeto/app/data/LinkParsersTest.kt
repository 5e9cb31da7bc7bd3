/*
 * Checks two link parsers against exact shapes. TelegramLoginAppLinkParser takes a token from the
 * fragment of an https app link, and QrLoginPayloadParser turns a calmeto qr-login link into a
 * QrLoginPayload. Each test gives one accepted input and then a list in which any single deviation
 * must give null.
 */
package com.calmeto.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LinkParsersTest {
    /**
     * The challenge is 24 characters long and the approval token 43. The telegram token is 32
     * characters (30 from ten repeats of "t_-", plus 2), so underscore and hyphen must be
     * accepted.
     */
    private val challenge = "c".repeat(24)
    private val approval = "T".repeat(43)
    private val telegramToken = "t_-".repeat(10) + "ab"

    @Test
    fun telegramAppLinkTakesTheTokenFromTheFragmentOnly() {
        assertEquals(telegramToken, TelegramLoginAppLinkParser.parse("https://app.example/app/auth/telegram#token=$telegramToken"))
        // The token moved to the query, an explicit port, http, one extra character, a repeated
        // key, an extra key and a different path each give null.
        listOf(
            "https://app.example/app/auth/telegram?token=$telegramToken",
            "https://app.example:443/app/auth/telegram#token=$telegramToken",
            "http://app.example/app/auth/telegram#token=$telegramToken",
            "https://app.example/app/auth/telegram#token=${telegramToken}x",
            "https://app.example/app/auth/telegram#token=$telegramToken&token=$telegramToken",
            "https://app.example/app/auth/telegram#token=$telegramToken&extra=1",
            "https://app.example/app/auth/other#token=$telegramToken",
        ).forEach { assertNull(it, TelegramLoginAppLinkParser.parse(it)) }
    }

    @Test
    fun qrPayloadNeedsVersionChallengeAndTokenOfExactShape() {
        // The only accepted form has v=1 and exactly the challenge and token keys, with the
        // expected lengths.
        assertEquals(
            QrLoginPayload(challenge, approval),
            QrLoginPayloadParser.parse("calmeto://auth/qr-login?v=1&challenge=$challenge&token=$approval"),
        )
        // Version 2, a 25-character challenge, a missing token, an extra parameter, a fragment and
        // a different scheme are each refused.
        listOf(
            "calmeto://auth/qr-login?v=2&challenge=$challenge&token=$approval",
            "calmeto://auth/qr-login?v=1&challenge=${challenge}c&token=$approval",
            "calmeto://auth/qr-login?v=1&challenge=$challenge",
            "calmeto://auth/qr-login?v=1&challenge=$challenge&token=$approval&x=1",
            "calmeto://auth/qr-login?v=1&challenge=$challenge&token=$approval#f",
            "other://auth/qr-login?v=1&challenge=$challenge&token=$approval",
        ).forEach { assertNull(it, QrLoginPayloadParser.parse(it)) }
    }
}
