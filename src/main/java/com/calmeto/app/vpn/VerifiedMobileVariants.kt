/*
 * Derives extra experimental routes from one reserve route and returns them with the input list.
 * The reserve is found by its id and by checks on its link. Two copies of it are added that differ
 * only in their sni value. Some routes that then pass a stricter link check are also cloned as
 * mobile relays that point at a different entry host and port. At each stage duplicate ids keep
 * their first occurrence, so a route already in the input wins over a generated one with the same
 * id.
 */
package com.calmeto.app.vpn

import com.calmeto.app.data.VpnRoute
import java.net.URI

private const val GERMANY_HOST = "203.0.113.10"
private const val MOBILE_ENTRY_HOST = "203.0.113.20"

internal fun verifiedMobileVariants(routes: List<VpnRoute>): List<VpnRoute> {
    // runCatching turns a malformed link, or a link with no query (rawQuery is then null), into
    // false instead of throwing.
    val germanReserve = routes.firstOrNull { route ->
        runCatching {
            val uri = URI(route.profileLink)
            route.id == "direct-germany-lte-reserve-2" &&
                uri.host == GERMANY_HOST &&
                uri.scheme == "vless" &&
                uri.rawQuery.contains("security=reality") &&
                uri.rawQuery.contains("sni=login.vk.com")
        }.getOrDefault(false)
    }
    val withMobileDomains = buildList {
        addAll(routes)
        if (germanReserve != null) {
            // The regex replaces every sni parameter and keeps the ? or & before it. For example,
            // "?security=reality&sni=login.vk.com&x=1" becomes "?security=reality&sni=max.ru&x=1".
            // Each copy ranks one priority step after the reserve.
            listOf(
                "direct-germany-lte-max" to "max.ru",
                "direct-germany-lte-vk-id" to "id.vk.ru",
            ).forEach { (id, sni) ->
                add(
                    germanReserve.copy(
                        id = id,
                        title = "🇩🇪 Germany LTE $sni · Экспериментально",
                        policyTags = germanReserve.policyTags + "experimental",
                        priority = germanReserve.priority + 1,
                        profileLink = germanReserve.profileLink.replace(
                            Regex("([?&])sni=[^&#]*"),
                            "$1sni=$sni",
                        ),
                    ),
                )
            }
        }
    }.distinctBy { it.id }
    // Maps a source route id to its relay id and the ordinal shown in the relay title.
    val relayFactIds = mapOf(
        "direct-germany-lte-max" to ("mobile-relay-germany-max" to "1"),
        "direct-germany-lte-vk-id" to ("mobile-relay-germany-vk-id" to "2"),
        "edge-germany-reserve" to ("mobile-relay-germany-ws" to "3"),
    )
    // A route that is not in the map, or that fails any check, maps to null and is skipped.
    val mobileRelays = withMobileDomains.mapNotNull { route ->
        val (id, ordinal) = relayFactIds[route.id] ?: return@mapNotNull null
        val uri = runCatching { URI(route.profileLink) }.getOrNull() ?: return@mapNotNull null
        if (uri.scheme != "vless" || uri.host != GERMANY_HOST || uri.port != 443) return@mapNotNull null
        // The security value must be a whole query parameter, so "security=realityX" fails. Only
        // the edge route must use tls; the other two must use reality.
        if (uri.rawUserInfo.isNullOrBlank() ||
            !Regex("(?:^|&)security=${if (route.id == "edge-germany-reserve") "tls" else "reality"}(?:&|$)")
                .containsMatchIn(uri.rawQuery.orEmpty())
        ) {
            return@mapNotNull null
        }
        route.copy(
            id = id,
            title = "🇩🇪 Германия · мобильный резерв $ordinal",
            kind = "mobile_fallback",
            policyTags = route.policyTags + listOf("experimental", "mobile-relay"),
            priority = route.priority + 2,
            profileLink = route.profileLink.replaceFirst(
                "vless://${uri.rawAuthority}",
                "vless://${uri.rawUserInfo}@$MOBILE_ENTRY_HOST:8443",
            ),
        )
    }
    return (withMobileDomains + mobileRelays).distinctBy { it.id }
}
