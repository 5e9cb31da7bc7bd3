/*
 * Measures TCP connect latency to VPN route endpoints and ranks the routes by the result. probeAll
 * launches one coroutine per route under a shared permit limit, and each calls probe. probe parses
 * host and port from the route's profile link, resolves the host on a chosen underlying network,
 * and tries each address within one time budget. Sockets and DNS are bound to that network, which
 * never has the VPN transport. Errors become unreachable results that carry an error name, not
 * thrown exceptions.
 */
package com.calmeto.app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.calmeto.app.data.ProbeResult
import com.calmeto.app.data.VpnRoute
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

class RouteProbe(context: Context) {
    private val connectivityManager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    /**
     * Shared by every probeAll call on this instance, so at most MAX_PARALLEL_PROBES connects run
     * at once across all of them.
     */
    private val probeSemaphore = Semaphore(MAX_PARALLEL_PROBES)

    suspend fun probeAll(routes: List<VpnRoute>): List<ProbeResult> = coroutineScope {
        // Results are ordered reachable first, then by latency ascending, with a missing latency
        // treated as Long.MAX_VALUE so it sorts last.
        routes
            .sortedBy { it.priority }
            .map { route ->
                async {
                    // Every async starts at once but waits here for a permit; the finally release
                    // returns the permit even when probe throws or is cancelled.
                    probeSemaphore.acquire()
                    try {
                        probe(route)
                    } finally {
                        probeSemaphore.release()
                    }
                }
            }
            .awaitAll()
            .sortedWith(
                compareBy<ProbeResult> { !it.reachable }
                    .thenBy { it.latencyMs ?: Long.MAX_VALUE }
            )
    }

    suspend fun probe(route: VpnRoute): ProbeResult = withContext(Dispatchers.IO) {
        // Links with this prefix get no connect attempt and are reported unreachable with the
        // fixed error udp_requires_handshake.
        if (route.profileLink.startsWith("awg31://")) {
            return@withContext ProbeResult(route, reachable = false, error = "udp_requires_handshake")
        }

        val endpoint = endpoint(route) ?: return@withContext ProbeResult(route, reachable = false, error = "bad_route")
        // One start time covers DNS and all connect attempts, so the reported latency includes
        // name resolution.
        val started = SystemClock.elapsedRealtime()
        runCatching {
            val underlying = findUnderlyingNetwork()
            // IPv4 addresses are tried before IPv6 ones; sortedBy is stable, so resolver order
            // holds within each family.
            val addresses = resolveAddresses(underlying, endpoint.host)
                .sortedBy { address -> if (address is Inet4Address) 0 else 1 }
            require(addresses.isNotEmpty()) { "route_dns_empty" }

            var lastError: Throwable? = null
            for (address in addresses) {
                val elapsed = SystemClock.elapsedRealtime() - started
                // The 1800 ms budget is shared across addresses: if the first attempt fails after
                // 1200 ms, the next gets 600 ms, and once it is used up the last error is
                // rethrown.
                val timeout = CONNECT_TIMEOUT_MS - elapsed
                if (timeout <= 0L) throw lastError ?: SocketTimeoutException("route_probe_timeout")
                try {
                    // The socket is closed as soon as the connect returns, since only the
                    // handshake time is measured.
                    createProbeSocket(underlying).use { socket ->
                        socket.tcpNoDelay = true
                        socket.connect(InetSocketAddress(address, endpoint.port), timeout.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                    }
                    return@withContext ProbeResult(
                        route = route,
                        reachable = true,
                        latencyMs = SystemClock.elapsedRealtime() - started,
                    )
                } catch (error: Throwable) {
                    // Remember the failure and move on to the next address; if none connects, fold
                    // reports this error by its class simple name.
                    lastError = error
                }
            }
            throw lastError ?: SocketTimeoutException("route_probe_timeout")
        }.fold(
            onSuccess = { it },
            onFailure = {
                ProbeResult(route, reachable = false, error = it.javaClass.simpleName)
            },
        )
    }

    /**
     * Picks a non-VPN network with internet capability to bind probe sockets to.
     * The active network is used when it qualifies; otherwise the remaining
     * networks are ranked by NET_CAPABILITY_VALIDATED, then Wi-Fi, then
     * cellular. Returns null when no usable network exists.
     */
    private fun findUnderlyingNetwork(): Network? {
        connectivityManager.activeNetwork?.let { active ->
            connectivityManager.getNetworkCapabilities(active)?.let { caps ->
                if (caps.isUsableUnderlyingNetwork()) return active
            }
        }
        return connectivityManager.allNetworks
            .mapNotNull { network ->
                connectivityManager.getNetworkCapabilities(network)
                    ?.takeIf { it.isUsableUnderlyingNetwork() }
                    ?.let { network to it }
            }
            .maxWithOrNull(
                compareBy<Pair<Network, NetworkCapabilities>> {
                    it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }.thenBy { it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
                    .thenBy { it.second.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) },
            )?.first
    }

    private fun NetworkCapabilities.isUsableUnderlyingNetwork(): Boolean =
        hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    /**
     * Build a [java.net.Socket] that routes through [network] when one was
     * picked, otherwise a plain default socket.
     */
    private fun createProbeSocket(network: Network?): Socket {
        // Any missing piece (no network, no factory, or a null socket) falls back to an unbound
        // default socket.
        if (network != null) {
            val factory = network.socketFactory
            if (factory != null) {
                val socket = factory.createSocket()
                if (socket != null) return socket
            }
        }
        return Socket()
    }

    private fun resolveAddresses(network: Network?, hostname: String): List<InetAddress> {
        // An unresolvable host throws here, and probe's runCatching turns that into an unreachable
        // result.
        return if (network != null) network.getAllByName(hostname).toList() else InetAddress.getAllByName(hostname).toList()
    }

    private fun endpoint(route: VpnRoute): Endpoint? {
        // A malformed link makes URI throw; getOrNull turns that into null, which probe reports as
        // bad_route.
        return runCatching {
            val uri = URI(route.profileLink)
            val host = uri.host ?: return null
            // URI.port is -1 when the link has no port, so such links default to 443.
            val port = uri.port.takeIf { it > 0 } ?: 443
            Endpoint(host, port)
        }.getOrNull()
    }

    private data class Endpoint(val host: String, val port: Int)

    private companion object {
        /**
         * Total milliseconds allowed per route for resolution plus all connect attempts.
         */
        const val CONNECT_TIMEOUT_MS = 1_800
        const val MAX_PARALLEL_PROBES = 4
    }
}
