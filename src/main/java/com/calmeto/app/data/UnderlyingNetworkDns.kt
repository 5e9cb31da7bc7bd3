package com.calmeto.app.data

import android.content.Context
import android.net.Network
import java.net.InetAddress
import okhttp3.Dns

// Resolves host names on the selected underlying network, falling back to the system resolver.
internal class UnderlyingNetworkDns(
    private val context: Context
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val network: Network = selectUnderlyingNetwork(context) ?: return Dns.SYSTEM.lookup(hostname)
        // Any lookup failure on the chosen network retries with the system resolver, whose errors
        // then propagate.
        return runCatching { network.getAllByName(hostname).toList() }
            .getOrElse { Dns.SYSTEM.lookup(hostname) }
    }
}
