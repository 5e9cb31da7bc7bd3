/*
 * Turns a raw network handle into a Network, rejecting handle 0 and throwing
 * IllegalArgumentException when no network matches.
 */
package com.calmeto.app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

internal fun networkFromHandle(
    context: Context,
    handle: Long,
): Network =
    if (handle == 0L) {
        throw IllegalArgumentException("Missing network handle")
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Network.fromNetworkHandle(handle)
    } else {
        // Below API 28 there is no fromNetworkHandle, so the currently known networks are searched
        // for one whose handle matches.
        @Suppress("DEPRECATION")
        context.getSystemService(ConnectivityManager::class.java).allNetworks.firstOrNull {
            it.networkHandle == handle
        } ?: throw IllegalArgumentException("Requested network is no longer available")
    }
