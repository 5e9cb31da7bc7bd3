/*
 * Recovers the app split-tunnel mode and package set from a JSON config by finding the first
 * inbound of type tun and checking its package keys; a config without an inbounds array or a tun
 * entry makes parsing throw.
 */
package com.calmeto.app.vpn

import com.calmeto.app.data.SplitTunnelMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal data class AppliedAppRouting(
    val mode: SplitTunnelMode,
    val packages: Set<String>
) {
    companion object {
        fun fromConfig(config: String): AppliedAppRouting {
            val inbounds = Json.parseToJsonElement(config).jsonObject["inbounds"]!!.jsonArray
            val tun = inbounds.first { it.jsonObject["type"]?.jsonPrimitive?.content == "tun" }.jsonObject

            return when {
                // include_package is checked first, so a tun entry with both keys yields
                // IncludeSelected; with neither, the mode is All with no packages.
                tun.containsKey("include_package") -> AppliedAppRouting(SplitTunnelMode.IncludeSelected, packagesFrom(tun, "include_package"))
                tun.containsKey("exclude_package") -> AppliedAppRouting(SplitTunnelMode.ExcludeSelected, packagesFrom(tun, "exclude_package"))
                else -> AppliedAppRouting(SplitTunnelMode.All, emptySet())
            }
        }

        private fun packagesFrom(obj: JsonObject, key: String): Set<String> =
            obj[key]?.jsonArray?.map { it.jsonPrimitive.content }?.toSet().orEmpty()
    }
}
