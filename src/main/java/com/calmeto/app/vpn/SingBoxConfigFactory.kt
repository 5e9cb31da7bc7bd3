package com.calmeto.app.vpn

import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.data.VpnRoute
import com.calmeto.app.vpn.awg.Awg31Config
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The engine config for a route: a tun inbound (with the split-tunnel package list), the route's
 * outbound from its profile link, DNS through the tunnel, and private addresses kept direct.
 * AWG 3.1 profiles get the AWG engine's config instead.
 */
class SingBoxConfigFactory {
    /**
     * mode and packages only shape the tun inbound's package list. When mode is All, packages is
     * not read.
     */
    fun create(route: VpnRoute, mode: SplitTunnelMode, packages: Set<String>): String {
        if (route.profileLink.startsWith("awg31://")) return Awg31Config.create(route.profileLink, mode, packages)
        val outbound: JsonObject = ProtocolOutboundFactory.create(route.profileLink, domainResolver = "local")
        return buildJsonObject {
            putJsonObject("log") { put("level", "warn") }
            putJsonObject("dns") {
                putJsonArray("servers") {
                    // DNS queries default to this server, which speaks DNS over HTTPS through the
                    // proxy outbound; its own host name is looked up with the local server.
                    addJsonObject { put("tag", "remote"); put("type", "https"); put("server", "dns.google"); put("detour", "proxy"); put("domain_resolver", "local") }
                    addJsonObject { put("tag", "local"); put("type", "local") }
                }
                put("final", "remote")
            }
            putJsonArray("inbounds") {
                addJsonObject {
                    put("type", "tun")
                    put("tag", "tun-in")
                    putJsonArray("address") { add("172.19.0.1/30"); add("fdfe:dcba:9876::1/126") }
                    put("mtu", 9000)
                    put("auto_route", true)
                    put("strict_route", true)
                    // Sorted so that the same selection always gives the same config.
                    if (mode != SplitTunnelMode.All && packages.isNotEmpty()) {
                        // For example, IncludeSelected with {b, a} writes include_package [a, b],
                        // and ExcludeSelected writes exclude_package. All, or an empty set, writes
                        // neither key, so the inbound lists no apps.
                        putJsonArray(if (mode == SplitTunnelMode.IncludeSelected) "include_package" else "exclude_package") {
                            packages.sorted().forEach { add(it) }
                        }
                    }
                }
            }
            putJsonArray("outbounds") {
                add(outbound)
                addJsonObject { put("type", "direct"); put("tag", "direct") }
            }
            putJsonObject("route") {
                putJsonArray("rules") {
                    // Sniffing comes first so the dns protocol match can see what a connection
                    // carries. Private addresses then leave through direct, and all else falls to
                    // the final proxy.
                    addJsonObject { put("action", "sniff") }
                    addJsonObject { put("protocol", "dns"); put("action", "hijack-dns") }
                    addJsonObject { put("ip_is_private", true); put("outbound", "direct") }
                }
                put("final", "proxy")
                put("auto_detect_interface", true)
                put("default_domain_resolver", "local")
            }
        }.toString()
    }
}
