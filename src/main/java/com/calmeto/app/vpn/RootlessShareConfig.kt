/*
 * Checks a private IPv4 listen address and alphanumeric credentials, then parses a JSON config
 * that must hold a "proxy"-tagged outbound, "inbounds" and "route". It appends a
 * password-protected mixed inbound on PORT and puts two rules for it ahead of the existing ones.
 * Failed checks throw; otherwise a rebuilt JSON string is returned.
 */
package com.calmeto.app.vpn

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object RootlessShareConfig {
  const val PORT = 10889

  const val TAG = "satrix-share"

  /**
   * Adds a password-protected mixed inbound on the private hotspot address and routes its
   * traffic to the "proxy" outbound, rejecting private destinations.
   */
  fun inject(config: String, address: String, username: String, password: String): String {
    // Non-numeric parts become null, so "10.0.x.1" fails the range check below instead of throwing
    // here.
    val octets = address.split('.').map { it.toIntOrNull() }
    require(octets.size == 4)
    require(octets.all { v -> v != null && v in 0..255 })
    val isPrivate =
      octets[0] == 10 ||
        (octets[0] == 192 && octets[1] == 168) ||
        (octets[0] == 172 && octets[1]!! in 16..31)
    require(isPrivate)
    require("[A-Za-z0-9]{8,64}".toRegex().matches(username))
    require("[A-Za-z0-9]{16,64}".toRegex().matches(password))

    val root = Json.parseToJsonElement(config).jsonObject
    val outbounds = root["outbounds"]?.jsonArray
    require(outbounds != null && outbounds.any { it.jsonObject["tag"]?.jsonPrimitive?.content == "proxy" })

    val inbound = buildJsonObject {
      put("type", "mixed")
      put("tag", TAG)
      put("listen", address)
      put("listen_port", PORT)
      put("users", buildJsonArray { add(buildJsonObject { put("username", username); put("password", password) }) })
    }
    val route = root["route"]!!.jsonObject
    val rules =
      buildJsonArray {
        // Both new rules come before the copied rules, so the reject rule sits first in the list.
        add(
          buildJsonObject {
            put("inbound", TAG)
            put("ip_is_private", true)
            put("action", "reject")
          },
        )
        add(
          buildJsonObject {
            put("inbound", TAG)
            put("action", "route")
            put("outbound", "proxy")
          },
        )
        route["rules"]?.jsonArray?.forEach { add(it) }
      }
    // Adding pairs to the map replaces "inbounds" and "route" and keeps every other top-level key.
    return JsonObject(
      root +
        ("inbounds" to JsonArray(root["inbounds"]!!.jsonArray + inbound)) +
        ("route" to JsonObject(route + ("rules" to rules)))
    ).toString()
  }
}
