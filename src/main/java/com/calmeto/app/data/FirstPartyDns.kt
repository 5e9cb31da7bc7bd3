package com.calmeto.app.data

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * Resolves through [primary]; for the app's own API hosts, falls back to a fixed address
 * when the primary resolver fails or returns nothing.
 */
internal class FirstPartyDns(private val primary: Dns) : Dns {
    private companion object {
        private val API_HOSTS = setOf(
            "vendor.example",
            "app.vendor.example",
            "api.vendor.example",
            "edge.vendor.example",
        )
    }

    override fun lookup(hostname: String): List<InetAddress> {
        try {
            val r = primary.lookup(hostname)
            if (r.isNotEmpty()) return r
        } catch (e: UnknownHostException) {
            if (hostname.lowercase() !in API_HOSTS) throw e
        }
        if (hostname.lowercase() !in API_HOSTS) {
            throw UnknownHostException("DNS returned no addresses")
        }
        val ip = if (hostname.equals("edge.vendor.example", ignoreCase = true)) {
            byteArrayOf(203.toByte(), 0, 113, 10)
        } else {
            byteArrayOf(203.toByte(), 0, 113, 20)
        }
        return listOf(InetAddress.getByAddress(hostname, ip))
    }
}
