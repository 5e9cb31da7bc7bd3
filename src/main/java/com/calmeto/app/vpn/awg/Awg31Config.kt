/*
 * Wraps a profile link in a JSON config tagged with the awg31 engine and reads such configs back.
 * create validates the link with Awg31Profile.parse, then builds a single tun inbound with an
 * optional package filter. accepts checks for the engine tag, and link extracts the stored link.
 */
package com.calmeto.app.vpn.awg

import com.calmeto.app.data.SplitTunnelMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object Awg31Config {
    fun accepts(config: String): Boolean =
        runCatching {
            // Malformed JSON or a non-object root makes this return false instead of throwing.
            Json.parseToJsonElement(config)
                .jsonObject["satrix_engine"]
                ?.jsonPrimitive
                ?.content == "awg31"
        }.getOrDefault(false)

    fun create(link: String, mode: SplitTunnelMode, packages: Set<String>): String {
        // Validates the link; throws if it is not a valid profile
        Awg31Profile.parse(link)
        val array = buildJsonObject {
            put("satrix_engine", "awg31")
            put("profileLink", link)
            putJsonArray("inbounds") {
                add(
                    buildJsonObject {
                        put("type", "tun")
                        // An empty package set or the All mode writes no package list.
                        if (packages.isNotEmpty() && mode != SplitTunnelMode.All) {
                            val key = if (mode == SplitTunnelMode.IncludeSelected) "include_package" else "exclude_package"
                            // Sorting yields identical output for equal sets whatever their
                            // iteration order.
                            putJsonArray(key) { packages.sorted().forEach { add(it) } }
                        }
                    }
                )
            }
        }
        return array.toString()
    }

    /**
     * Throws if the config is not a JSON object or lacks profileLink.
     */
    fun link(config: String): String =
        Json.parseToJsonElement(config).jsonObject.getValue("profileLink").jsonPrimitive.content
}
