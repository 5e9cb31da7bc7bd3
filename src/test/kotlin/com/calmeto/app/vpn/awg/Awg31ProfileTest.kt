/*
 * Checks Awg31Profile.parse on awg31 links that hold a JSON profile as unpadded URL-safe Base64,
 * and nativeSettings on the parsed result. One valid profile is the base; each bad case changes or
 * adds a single field through with and expects parse to throw with the message
 * invalid_awg31_profile.
 */
package com.calmeto.app.vpn.awg

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Base64

class Awg31ProfileTest {
    /**
     * A 32-byte key whose bytes count up from fill, so key(1), key(2) and key(3) all differ.
     */
    private fun key(fill: Int) = Base64.getEncoder().encodeToString(ByteArray(32) { (fill + it).toByte() })

    private val valid = buildJsonObject {
        put("version", "3.1"); put("address", "10.8.0.2/32"); put("endpointIp", "203.0.113.5"); put("endpointPort", 51820)
        put("privateKey", key(1)); put("serverPublicKey", key(2)); put("headerProtectionKey", key(3))
        put("mtu", 1380)
        putJsonArray("headerSizes") { listOf(16, 24, 32, 40).forEach { add(it) } }
        putJsonArray("headerRanges") { listOf("100-199", "200-299", "300", "400-499").forEach { add(it) } }
        put("junkCount", 4); put("jmin", 40); put("jmax", 70); put("contentPaddingAddition", 16); put("randomTrailers", true)
        putJsonArray("dns") { add("10.8.0.1") }
    }

    private fun link(profile: JsonObject) =
        "awg31://" + Base64.getUrlEncoder().withoutPadding().encodeToString(profile.toString().toByteArray())

    /**
     * Replaces or adds one field: Int and String values become primitives, and any other value
     * must already be a JsonElement.
     */
    private fun with(key: String, value: Any?) = JsonObject(valid + (key to when (value) {
        is Int -> JsonPrimitive(value); is String -> JsonPrimitive(value); else -> value as kotlinx.serialization.json.JsonElement
    }))

    /**
     * Only that exact message counts as a refusal, so a throw with any other message fails the
     * case.
     */
    private fun rejects(link: String) = runCatching { Awg31Profile.parse(link) }.exceptionOrNull()?.message == "invalid_awg31_profile"

    @Test
    fun aWellFormedProfileBecomesTheNativeSettings() {
        val profile = Awg31Profile.parse(link(valid))
        assertEquals(listOf("10.8.0.1"), profile.dns)
        assertEquals(1380, profile.mtu)
        val settings = profile.nativeSettings()
        // key(1) has bytes 1, 2, 3 and so on, so the hex private key begins 0102030405.
        assertTrue(settings.startsWith("private_key=" + "0102030405".padEnd(10, '0')))
        // A single header value widens to a range, 300 becoming h3=300-300; s1 and s4 are the
        // first and last headerSizes, and jc comes from junkCount.
        listOf("jc=4", "s1=16", "s4=40", "h1=100-199", "h3=300-300", "endpoint=203.0.113.5:51820").forEach {
            assertTrue(it, settings.lines().contains(it))
        }
    }

    @Test
    fun eachKindOfBadProfileIsRefused() {
        assertTrue(rejects(link(valid).replace("awg31://", "awg30://")))
        assertTrue(rejects("awg31://not+base64url"))
        assertTrue(rejects(link(with("version", "3.0"))))
        assertTrue(rejects(link(with("address", "8.8.8.8/32"))))
        assertTrue(rejects(link(with("endpointIp", "127.0.0.1"))))
        assertTrue(rejects(link(with("endpointIp", "10.01.0.1"))))
        assertTrue(rejects(link(with("privateKey", Base64.getEncoder().encodeToString(ByteArray(32))))))
        assertTrue(rejects(link(with("mtu", 1500))))
        // Differs from the valid ranges in 100-250, which overlaps 200-299, and in 400 in place of
        // 400-499.
        assertTrue(rejects(link(with("headerRanges", buildJsonObject { }.let { kotlinx.serialization.json.buildJsonArray { listOf("100-250", "200-299", "300", "400").forEach { add(it) } } }))))
        assertTrue(rejects(link(with("junkCount", 17))))
        // A field the profile does not define is refused as well.
        assertTrue(rejects(link(with("unexpected", 1))))
    }
}
