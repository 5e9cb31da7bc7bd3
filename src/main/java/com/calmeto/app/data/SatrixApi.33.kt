package com.calmeto.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.serialization.json.Json

/**
 * Any decoding failure, such as malformed JSON or a missing required field, surfaces as
 * ApiProtocolException, and the original cause is dropped.
 */
@Throws(ApiProtocolException::class)
inline fun <reified T> decodeSuccessfulApiResponse(json: Json, body: String): T =
    try {
        json.decodeFromString(body)
    } catch (e: Exception) {
        throw ApiProtocolException()
    }

/**
 * Picks a non-VPN internet network, preferring validated Wi-Fi, then validated cellular,
 * any validated network, Wi-Fi, cellular, and finally any remaining candidate.
 */
private fun selectUnderlyingNetwork(context: Context): Network? {
    // Returns null when the connectivity service is unavailable, and also when no network passes
    // the filter below.
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
    val candidates = manager.allNetworks.mapNotNull { network ->
        val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
        // Networks without internet capability are never chosen, and VPN networks are skipped so a
        // physical transport is picked.
        if (
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        ) {
            return@mapNotNull null
        }
        network to capabilities
    }
    // Each fallback runs only when the previous tier found nothing. Within a tier, the first match
    // in allNetworks order wins.
    return candidates.firstOrNull { (_, caps) ->
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }?.first ?: candidates.firstOrNull { (_, caps) ->
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }?.first ?: candidates.firstOrNull { (_, caps) ->
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }?.first ?: candidates.firstOrNull { (_, caps) ->
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }?.first ?: candidates.firstOrNull { (_, caps) ->
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }?.first ?: candidates.firstOrNull()?.first
}
