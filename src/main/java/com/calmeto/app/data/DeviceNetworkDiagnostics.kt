/*
 * Inspects the device's non-VPN networks through ConnectivityManager and builds a
 * DeviceNetworkReport of diagnostic flags and user-facing warnings. It picks one underlying
 * network, reads its capabilities and link properties, counts VPN-transport networks and reads the
 * automatic time setting. Each detected problem adds one warning string, and the report is healthy
 * only when no warning was added.
 */
package com.calmeto.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import java.net.Inet4Address
import java.net.Inet6Address

fun inspectDeviceNetwork(context: Context, appVpnConnected: Boolean): DeviceNetworkReport {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val allNetworks = connectivity?.allNetworks.orEmpty()
    // VPN networks are dropped so the app's own tunnel is never taken as the underlying link;
    // networks whose capabilities come back null are dropped too.
    val visibleNetworks = allNetworks.mapNotNull { network ->
        val capabilities = connectivity?.getNetworkCapabilities(network) ?: return@mapNotNull null
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) null else network to capabilities
    }
    // A validated network is preferred; otherwise the first remaining one is used even if
    // unvalidated, and the result is null when no non-VPN network exists.
    val activeNetwork = visibleNetworks.firstOrNull { (_, capabilities) ->
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } ?: visibleNetworks.firstOrNull()
    val defaultNetwork = activeNetwork?.first
    val capabilities = activeNetwork?.second
    val properties = defaultNetwork?.let { connectivity?.getLinkProperties(it) }

    val internetValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    val captivePortal = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
    val hasIpv4 = properties?.linkAddresses?.any { it.address is Inet4Address } == true
    // Link-local IPv6 addresses do not count. A link with only a global IPv6 address and no IPv4
    // therefore triggers the IPv6-only warning.
    val hasIpv6 = properties?.linkAddresses?.any {
        it.address is Inet6Address && !it.address.isLinkLocalAddress
    } == true
    // isPrivateDnsActive needs API 28 and mtu needs API 29, so older devices report false and null
    // and never raise those warnings.
    val privateDnsActive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && properties?.isPrivateDnsActive == true
    val linkMtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) properties?.mtu else null

    // This count runs over allNetworks, not visibleNetworks. With the app connected, two VPN
    // networks give 2 > 1, which is true, while one gives false.
    val otherVpnCount = allNetworks.count { network ->
        connectivity?.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }
    // The app's own tunnel counts as one VPN network while it is connected.
    val otherVpnActive = otherVpnCount > if (appVpnConnected) 1 else 0
    // If reading the setting throws, automatic time is assumed on and no warning is raised; an
    // unset value also reads as 1.
    val autoTimeEnabled = runCatching {
        Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 1) == 1
    }.getOrDefault(true)

    val warnings = buildList {
        if (defaultNetwork == null) add("Android не видит базовую Wi‑Fi/мобильную сеть.")
        // This fires only when a network exists, so having no network at all yields just the
        // single warning above.
        if (defaultNetwork != null && !internetValidated) add("Сеть не подтверждает доступ в интернет. Переподключите Wi‑Fi и откройте страницу авторизации сети, если она есть.")
        if (captivePortal) add("Обнаружена страница авторизации Wi‑Fi. Сначала завершите вход в сеть без VPN.")
        if (!hasIpv4 && hasIpv6) add("Сеть выдаёт только IPv6. На некоторых роутерах это ломает HAPP; временно включите IPv4/Dual Stack.")
        if (privateDnsActive) add("Включён частный DNS. Если HAPP не передаёт трафик, временно выберите «Частный DNS → Автоматически».")
        if (otherVpnActive) add("Одновременно активен другой VPN/фильтр. Отключите AdGuard, антивирусный VPN или рабочий профиль и повторите проверку.")
        if (!autoTimeEnabled) add("Автоматические дата и время выключены. Это может ломать TLS-сертификаты и рукопожатие VPN.")
        // Only MTUs from 1 to 1279, below the IPv6 minimum link MTU of 1280, warn. For example,
        // 1200 warns while 1500, 0 or null do not.
        if (linkMtu != null && linkMtu in 1..1279) add("MTU сети слишком мал ($linkMtu). Перезапустите роутер или верните MTU в автоматический режим.")
    }

    // Both healthy and summary derive from the warning list; for example, two warnings give
    // healthy false and a summary count of 2.
    return DeviceNetworkReport(
        healthy = warnings.isEmpty(),
        summary = if (warnings.isEmpty()) "Системных конфликтов не найдено" else "Найдены подсказки: ${warnings.size}",
        findings = warnings,
        validated = internetValidated,
        captivePortal = captivePortal,
        privateDns = privateDnsActive,
        hasIpv4 = hasIpv4,
        hasIpv6 = hasIpv6,
        mtu = linkMtu,
        otherVpn = otherVpnActive,
        automaticTime = autoTimeEnabled,
    )
}
