package com.calmeto.app

import com.calmeto.app.data.ApiHttpException
import com.calmeto.app.data.InstalledApp
import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.data.VpnRoute
import com.calmeto.app.data.countryDisplayName
import com.calmeto.app.vpn.DownlinkProbeResult
import com.calmeto.app.vpn.InternetProbe
import com.calmeto.app.vpn.InternetProbeResult
import java.net.IDN
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.delay

private const val TRUSTED_UPDATE_PATH_PREFIX = "/downloads/app-releases/android/"

private val TRUSTED_UPDATE_HOSTS = setOf("app.updates-host.example", "updates-host.example")

// Accepts only canonical HTTPS links to an APK under the trusted release path on a trusted host.
fun validatedExternalUpdateUrl(rawUrl: String): String {
    // Blank input, surrounding whitespace and links over 2048 characters are rejected before
    // parsing.
    require(!(rawUrl.isBlank() || rawUrl != rawUrl.trim() || rawUrl.length > 2048)) { "update_url_invalid" }
    val uri = runCatching { URI(rawUrl) }.getOrElse { throw IllegalArgumentException("update_url_invalid") }
    require(uri.scheme.equals("https", ignoreCase = true)) { "update_url_not_https" }
    // Embedded credentials and any port other than the default (-1) or 443 are refused.
    require(uri.userInfo == null && uri.port in setOf(-1, 443)) { "update_authority_untrusted" }
    // The host is converted to ASCII and lowercased before the set lookup, so Unicode or
    // mixed-case spellings match their plain form. A URI with no host yields null, which fails the
    // check below.
    val host = uri.host?.let { IDN.toASCII(it).lowercase(Locale.ROOT) }
    require(host in TRUSTED_UPDATE_HOSTS) { "update_host_untrusted" }
    require(uri.rawQuery == null && uri.rawFragment == null) { "update_url_parameters_forbidden" }
    val rawPath = uri.rawPath ?: ""
    require(rawPath.startsWith(TRUSTED_UPDATE_PATH_PREFIX) && rawPath.endsWith(".apk", ignoreCase = true)) {
        "update_path_untrusted"
    }
    // Backslashes and percent-encoded dot, slash or backslash are rejected. normalize() must leave
    // the path unchanged, so ".." or "." segments cannot escape the release prefix.
    require(
        !rawPath.contains('\\') &&
            !Regex("%(?:2e|2f|5c)", RegexOption.IGNORE_CASE).containsMatchIn(rawPath) &&
            uri.normalize().rawPath == rawPath,
    ) { "update_path_ambiguous" }
    return uri.toASCIIString()
}

private fun VpnRoute.shortSupportLabel(): String = "${shortLabel()}:$region"

/**
 * Title matches are checked before kind, so a "gaming" route titled Moscow is labelled "moscow".
 */
private fun VpnRoute.shortLabel(): String =
    when {
        title.contains("Moscow", true) || title.contains("Москва", true) -> "moscow"
        title.contains("Germany", true) || title.contains("Герман", true) -> "germany"
        title.contains("Finland", true) || title.contains("Финлян", true) -> "finland"
        kind == "gaming" -> "gaming"
        kind == "mobile_fallback" -> "lte"
        else -> "auto"
    }

internal fun VpnRoute.transportId(): String =
    with(profileLink.lowercase()) {
        when {
            // The WebSocket label needs TLS too. A ws link without TLS falls through to the
            // reality check or plain "vless".
            contains("type=ws") && contains("security=tls") -> "vless-ws-tls"
            contains("type=xhttp") -> "vless-xhttp"
            contains("type=splithttp") -> "vless-splithttp"
            contains("security=reality") -> "vless-reality"
            else -> "vless"
        }
    }

internal fun VpnRoute.publicName(): String = countryDisplayName()

internal fun InstalledApp.isPriorityApp(): Boolean {
    // Only the label is lowercased. The package name is matched as given.
    val token = "${label.lowercase()} $packageName"
    return token.contains("telegram") ||
        token.contains("instagram") ||
        token.contains("whatsapp") ||
        token.contains("youtube") ||
        token.contains("discord")
}

/**
 * For each probe key the first result wins. A missing key leaves its latency null.
 */
internal fun List<InternetProbeResult>.toTelemetryMetrics(
    downlink: DownlinkProbeResult? = null,
): MobileTelemetryMetrics =
    MobileTelemetryMetrics(
        internetProbeOkCount = count { it.reachable },
        internetProbeFailedCount = count { it.reachable.not() },
        googleProbeMs = firstOrNull { it.key == "google" }?.latencyMs,
        yandexProbeMs = firstOrNull { it.key == "yandex" }?.latencyMs,
        vkProbeMs = firstOrNull { it.key == "vk" }?.latencyMs,
        downloadProbeBytes = downlink?.bytes,
        downloadProbeMs = downlink?.durationMs,
        downlinkKbps = downlink?.kbps,
    )

/**
 * 5 × 60,000 = 300,000 ms, which is 5 minutes. The 6-hour values are 21,600,000 ms.
 */
private const val ADMIN_MESSAGE_POLL_INTERVAL_MS = 5 * 60_000L
private const val APP_UPDATE_CHECK_INTERVAL_MS = 6 * 60 * 60_000L

private const val BACKGROUND_POLL_TICK_MS = 60_000L
private const val BACKGROUND_FAILURE_TELEMETRY_INTERVAL_MS = 6 * 60 * 60_000L

private const val NETWORK_CHANGE_DEBOUNCE_MS = 500L

private const val NETWORK_CHANGE_TELEMETRY_INTERVAL_MS = 6 * 60 * 60_000L

private const val ROUTE_QUARANTINE_MS = 10 * 60_000L
private const val TELEGRAM_ACCOUNT_REVIEW_TIMEOUT_MS = 2 * 60_000L
private const val VPN_CONNECT_TIMEOUT_MS = 125_000L
private const val VPN_ROUTE_INTERNET_VALIDATION_ATTEMPTS = 3
private const val VPN_ROUTE_INTERNET_VALIDATION_DELAY_MS = 8_000L
private const val VPN_ROUTE_INTERNET_VALIDATION_RETRY_DELAY_MS = 3_000L

/**
 * The internet through a route that reports connected: checked after 8 s, up to three tries 3 s
 * apart; true once any probe site answers through the tunnel.
 */
internal suspend fun validateVpnRouteInternet(probe: InternetProbe): Boolean {
    delay(VPN_ROUTE_INTERNET_VALIDATION_DELAY_MS)
    repeat(VPN_ROUTE_INTERNET_VALIDATION_ATTEMPTS) { attempt ->
        if (attempt > 0) delay(VPN_ROUTE_INTERNET_VALIDATION_RETRY_DELAY_MS)
        if (probe.probeVpnSites().any { it.reachable }) return true
    }
    return false
}

private const val LOCAL_SESSION_CLEAR_FAILED_MESSAGE =
    "Не удалось безопасно очистить локальную сессию. Разблокируйте устройство и повторите попытку."

/**
 * An HTTP 404 gives "http_404". A message such as " Timeout_Error " gives "timeout_error".
 * Otherwise the class simple name is used, or "unknown_error" when blank, capped at 80 characters.
 */
internal fun Throwable.telemetryErrorCode(): String =
    when (this) {
        is ApiHttpException -> "http_$statusCode"
        else ->
            message
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.matches(Regex("^[a-z0-9_]{2,80}$")) }
                ?: javaClass.simpleName.ifBlank { "unknown_error" }.take(80)
    }
