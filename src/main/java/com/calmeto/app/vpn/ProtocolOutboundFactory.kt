/*
 * Turns a proxy share link (a URI with scheme vless, hysteria2, hy2, trojan, anytls or tuic) into
 * a JSON outbound object. create runs parse, which checks the URI parts and query parameters and
 * packs them into a Profile, then build, which writes the fields for each type and a shared tls
 * block. Any exception from either step becomes one IllegalArgumentException with a fixed message
 * and no cause attached. When a resolver name is given, it is added to a copy of the built object.
 */
package com.calmeto.app.vpn

import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ProtocolOutboundFactory {
    val implementedCapabilities = setOf("vless-reality", "vless-ws-tls", "hysteria2", "trojan-tls", "anytls", "tuic") + setOf("awg31")

    /**
     * Failures from require, requireNotNull, URI and UUID.fromString all end up as the same
     * exception, so callers cannot tell which check failed.
     */
    fun create(link: String, domainResolver: String? = null): JsonObject = try {
        val profile = parse(link)
        build(profile).let { outbound ->
            if (domainResolver == null) outbound else buildJsonObject {
                outbound.forEach { (key, value) -> put(key, value) }
                put("domain_resolver", domainResolver)
            }
        }
    } catch (e: Exception) {
        throw IllegalArgumentException("unsupported_or_invalid_profile")
    }

    /**
     * The auth field holds the decoded user-info; p holds the decoded query parameters, each key
     * appearing once.
     */
    private data class Profile(val scheme: String, val host: String, val port: Int, val auth: String, val p: Map<String, String>)

    // Literal '+' is kept as a plus sign instead of being decoded to a space.
    private fun decode(value: String) = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")

    private fun parse(raw: String): Profile {
        require(raw.length <= 8192)
        val uri = URI(raw)
        val scheme = uri.scheme?.lowercase().orEmpty()
        require(scheme in setOf("vless", "hysteria2", "hy2", "trojan", "anytls", "tuic"))
        /**
         * IPv6 brackets are removed, so "[::1]" is stored as "::1"; if the URI has no host,
         * parsing fails.
         */
        val host = uri.host?.removeSurrounding("[", "]") ?: throw IllegalArgumentException()
        require(host.isNotBlank() && host.none { it.isWhitespace() || it.isISOControl() })
        /**
         * URI reports a missing port as -1, so a link without a port gets 443.
         */
        val port = uri.port.takeUnless { it == -1 } ?: 443
        require(port in 1..65535)
        /**
         * The user-info is required; its percent escapes are decoded, while a literal '+' stays a
         * '+'.
         */
        val auth = decode(uri.rawUserInfo ?: throw IllegalArgumentException())
        require(auth.isNotBlank() && auth.none(Char::isISOControl))
        val p = mutableMapOf<String, String>()
        /**
         * Empty segments from "a=1&&b=2" are skipped, and a segment with no '=' gets an empty
         * value. A key that repeats after decoding is rejected.
         */
        uri.rawQuery?.split("&")?.filter { it.isNotBlank() }?.forEach {
            val key = decode(it.substringBefore("="))
            val value = decode(it.substringAfter("=", ""))
            require(key !in p && value.length <= 2048 && value.none(Char::isISOControl))
            p[key] = value
        }
        // Profiles that turn off certificate checks or SNI are rejected.
        require(listOf("insecure", "allowInsecure", "skip-cert-verify", "disable_sni").all { p[it].isNullOrBlank() || p[it] == "0" || p[it] == "false" })
        require(p["mport"].isNullOrBlank())
        return Profile(scheme, host, port, auth, p)
    }

    private fun build(profile: Profile): JsonObject {
        val p = profile.p
        // hy2 is only an alias, and the output is typed hysteria2.
        val type = if (profile.scheme == "hy2") "hysteria2" else profile.scheme
        return buildJsonObject {
            put("type", type)
            put("tag", "proxy")
            put("server", profile.host)
            put("server_port", profile.port)

            when (type) {
                "vless" -> {
                    // This call only checks the format and throws on a bad UUID; the original
                    // string is what gets stored.
                    UUID.fromString(profile.auth)
                    put("uuid", profile.auth)
                    put("packet_encoding", "xudp")
                    // The value is lowercased, so "WS" is accepted; a missing or blank type means
                    // tcp.
                    val transport = p["type"].orEmpty().ifBlank { "tcp" }.lowercase()
                    require(transport in setOf("tcp", "ws", "grpc", "httpupgrade"))
                    val flow = p["flow"].orEmpty()
                    require(flow.isBlank() || (flow == "xtls-rprx-vision" && transport == "tcp"))
                    optional("flow", flow)
                    // This branch writes nothing; it only rejects a missing or unknown security
                    // value, and the tls block below does the rest.
                    when (p["security"]) {
                        "reality" -> Unit
                        "tls" -> Unit
                        else -> throw IllegalArgumentException()
                    }
                    if (transport != "tcp") {
                        put("transport", buildJsonObject {
                            put("type", transport)
                            if (transport == "grpc") optional("service_name", p["serviceName"]) else {
                                optional("path", p["path"])
                                // For ws the Host goes into a headers object, while httpupgrade
                                // gets a plain host field.
                                if (transport == "ws") p["host"]?.takeIf { it.isNotBlank() }?.let { headers -> put("headers", buildJsonObject { put("Host", headers) }) } else optional("host", p["host"])
                            }
                        })
                    }
                }
                "hysteria2" -> {
                    put("password", profile.auth)
                    val obfs = p["obfs"].orEmpty()
                    require(obfs.isBlank() || obfs == "salamander")
                    if (obfs.isNotBlank()) {
                        put("obfs", buildJsonObject {
                            put("type", "salamander")
                            // When salamander is chosen, a non-blank obfs-password must be
                            // present.
                            put("password", requireNotNull(p["obfs-password"]).also { require(it.isNotBlank()) })
                        })
                    }
                }
                "trojan", "anytls" -> put("password", profile.auth)
                "tuic" -> {
                    // Only the first colon splits the value, so "id:a:b" gives uuid "id" and
                    // password "a:b".
                    val parts = profile.auth.split(":", limit = 2)
                    UUID.fromString(parts[0])
                    require(parts.size == 2 && parts[1].isNotBlank())
                    put("uuid", parts[0])
                    put("password", parts[1])
                    // The default applies only when the key is absent; a blank value such as
                    // "congestion_control=" fails the check below.
                    val congestion = p["congestion_control"] ?: "cubic"
                    require(congestion in setOf("cubic", "new_reno", "bbr"))
                    put("congestion_control", congestion)
                    val relay = p["udp_relay_mode"] ?: "native"
                    require(relay in setOf("native", "quic"))
                    put("udp_relay_mode", relay)
                    put("zero_rtt_handshake", false)
                }
            }

            // Every type gets a tls block with TLS turned on.
            put("tls", buildJsonObject {
                put("enabled", true)
                // Precedence is sni, then peer, then the server host, and blank values are
                // skipped.
                put("server_name", p["sni"]?.takeIf { it.isNotBlank() } ?: p["peer"]?.takeIf { it.isNotBlank() } ?: profile.host)
                // "h2,,h3" becomes [h2, h3]. When alpn is absent, tuic gets [h3] and the other
                // types get none.
                val alpn = p["alpn"]?.split(",")?.filter { it.isNotBlank() } ?: if (type == "tuic") listOf("h3") else emptyList()
                require(alpn.size <= 4 && alpn.all { it in setOf("h2", "h3", "http/1.1") })
                // For tuic the list must be exactly [h3], so "h3,h2" is rejected.
                if (type == "tuic") require(alpn == listOf("h3"))
                if (alpn.isNotEmpty()) put("alpn", buildJsonArray { alpn.forEach { add(it) } })
                listOf("minTLS" to "min_version", "maxTLS" to "max_version").forEach { (source, target) ->
                    p[source]?.also { require(it in setOf("1.2", "1.3")); put(target, it) }
                }
                // Each bound is checked on its own above, so this rejects the one pair that is
                // inverted.
                require(!(p["minTLS"] == "1.3" && p["maxTLS"] == "1.2"))
                if (type == "anytls" || type == "trojan" || type == "vless") {
                    // utls is added only for these three types, with chrome as the fingerprint
                    // when fp is missing or blank.
                    val fp = p["fp"].orEmpty().ifBlank { "chrome" }
                    require(fp in setOf("chrome", "firefox", "safari", "ios", "android", "edge", "random", "randomized"))
                    put("utls", buildJsonObject { put("enabled", true); put("fingerprint", fp) })
                }
                if (p["security"] == "reality") {
                    require(type == "vless")
                    val pbk = requireNotNull(p["pbk"])
                    val sid = p["sid"].orEmpty()
                    // pbk must be 43 base64url characters, and sid must be hex of even length with
                    // at most 16 characters; an empty sid passes.
                    require(Regex("[A-Za-z0-9_-]{43}").matches(pbk) && sid.length <= 16 && sid.length % 2 == 0 && Regex("[a-fA-F0-9]*").matches(sid))
                    // Reality needs an explicit sni; falling back to peer or the host is not
                    // enough here.
                    require(!p["sni"].isNullOrBlank())
                    put("reality", buildJsonObject { put("enabled", true); put("public_key", pbk); put("short_id", sid) })
                }
            })
        }
    }

    /**
     * Null or blank values leave the key out instead of writing an empty string.
     */
    private fun JsonObjectBuilder.optional(key: String, value: String?) { if (!value.isNullOrBlank()) put(key, value) }
}
