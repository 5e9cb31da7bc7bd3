/*
 * Checks whether the device can reach the internet over the non-VPN network it would otherwise use
 * or over a VPN network, and measures a short downlink sample. Each public method first picks a
 * Network from ConnectivityManager, then runs parallel coroutine requests through request().
 * request() binds a per-call OkHttp client to that network's sockets and DNS and turns its async
 * callback into a suspension. Reachability probes map each request to an InternetProbeResult keyed
 * by target, while downlink probes keep the fastest qualifying sample. When no matching network
 * exists, no request is made.
 */
package com.calmeto.app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class InternetProbe(context: Context, baseUrl: String) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val downlinkSampleUrl = "${baseUrl.trimEnd('/')}/api/client/network/download-probe?bytes=$DOWNLINK_SAMPLE_MAX_BYTES"

    suspend fun probeDefaultSites(): List<InternetProbeResult> {
        // Without a usable non-VPN network, every target still gets an unreachable result with
        // "no_underlying_network", so the list always has one entry per target.
        val network = findUnderlyingNetwork()
            ?: return TARGETS.map { target ->
                InternetProbeResult(target.key, false, error = "no_underlying_network")
            }
        return coroutineScope {
            // Targets are probed concurrently, and awaitAll returns results in TARGETS order.
            TARGETS.map { target ->
                async {
                    probe(network, target)
                }
            }.awaitAll()
        }
    }

    suspend fun probeVpnSites(): List<InternetProbeResult> {
        // Same shape as the default probe, but the fallback error is "no_vpn_network" when no VPN
        // network has internet capability.
        val network = findVpnNetwork()
            ?: return TARGETS.map { target ->
                InternetProbeResult(target.key, false, error = "no_vpn_network")
            }
        return coroutineScope {
            TARGETS.map { target ->
                async {
                    probe(network, target)
                }
            }.awaitAll()
        }
    }

    /**
     * Null means either no network or no qualifying sample; the caller cannot tell which from the
     * result.
     */
    suspend fun probeDownlinkSample(): DownlinkProbeResult? {
        val network = findUnderlyingNetwork() ?: return null
        return probeDownlinkSample(network)
    }

    suspend fun probeVpnDownlinkSample(): DownlinkProbeResult? {
        val network = findVpnNetwork() ?: return null
        return probeDownlinkSample(network)
    }

    fun isSustainedSample(result: DownlinkProbeResult?): Boolean {
        // A null result counts as zero bytes and is never sustained. The threshold is 64 KiB, half
        // the 128 KiB read cap.
        return (result?.bytes ?: 0L) >= SUSTAINED_SAMPLE_MIN_BYTES
    }

    private suspend fun probeDownlinkSample(network: Network): DownlinkProbeResult? {
        return coroutineScope {
            // Both sources are read in parallel with the same cap. Samples below 64 KiB are
            // dropped, the highest kbps wins, and the result is null if neither qualifies.
            listOf("https://speed.cloudflare.com/__down?bytes=131072", downlinkSampleUrl)
                .map { url ->
                    async {
                        request(network, url, DOWNLINK_SAMPLE_MAX_BYTES)
                            ?.takeIf { it.bytes >= SUSTAINED_SAMPLE_MIN_BYTES }
                            ?.let { sample ->
                                DownlinkProbeResult(
                                    bytes = sample.bytes,
                                    durationMs = sample.durationMs,
                                    kbps = sample.bytes * 8 / sample.durationMs,
                                )
                            }
                    }
                }
                .awaitAll()
                .filterNotNull()
                .maxByOrNull { it.kbps }
        }
    }

    private suspend fun probe(network: Network, target: ProbeTarget): InternetProbeResult {
        // A maxBytes of 0 skips the body, so latencyMs is the time until a successful response
        // arrives.
        val result = request(network, target.url, 0L)
        return InternetProbeResult(
            key = target.key,
            reachable = result != null,
            latencyMs = result?.durationMs,
            error = if (result == null) "http_probe_failed" else null,
        )
    }

    private suspend fun request(network: Network, url: String, maxBytes: Long): HttpSample? =
        suspendCancellableCoroutine { continuation ->
            val startedAt = SystemClock.elapsedRealtime()
            // A client is derived per call so that connections and DNS lookups go through the
            // chosen Network rather than the process default. Redirects are disabled in
            // probeClient, so a 3xx response fails the success check.
            val call = probeClient.newBuilder()
                .socketFactory(network.socketFactory)
                .dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        network.getAllByName(hostname).toList()
                })
                .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
                .build()
                .newCall(
                    Request.Builder()
                        .url(url)
                        .header("User-Agent", "CALMETO Android")
                        .build(),
                )
            // Cancelling the coroutine cancels the HTTP call. The isActive checks in both
            // callbacks stop a cancelled continuation from being resumed.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) continuation.resume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    // A non-2xx status, a missing body or a read error all become null through
                    // getOrNull. response.use closes the response on every path.
                    val result = runCatching {
                        response.use {
                            if (!it.isSuccessful) throw IllegalArgumentException("http_status")
                            var bytes = 0L
                            if (maxBytes > 0) {
                                val stream = requireNotNull(it.body).byteStream()
                                val buffer = ByteArray(8 * 1024)
                                while (bytes < maxBytes) {
                                    // Each read is capped at min(8192, remaining), so with a
                                    // 131072-byte cap the loop stops at exactly that count even if
                                    // the server sends more. If the stream ends early, a smaller
                                    // count is recorded.
                                    val limit = minOf(buffer.size.toLong(), maxBytes - bytes).toInt()
                                    val count = stream.read(buffer, 0, limit)
                                    if (count < 0) break
                                    bytes += count
                                }
                            }
                            // The duration runs from before the call was built to the end of
                            // reading. It is at least 1 ms, so the kbps division never divides by
                            // zero.
                            HttpSample(bytes = bytes, durationMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(1L))
                        }
                    }.getOrNull()
                    if (continuation.isActive) continuation.resume(result)
                }
            })
        }

    private fun findUnderlyingNetwork(): Network? {
        // The active network is returned directly when it has internet and is not a VPN.
        // Otherwise, such as when a VPN is the active default, all networks are scanned.
        val active = connectivityManager.activeNetwork
        if (active != null) {
            val caps = connectivityManager.getNetworkCapabilities(active)
            if (caps != null && isUsableUnderlyingNetwork(caps)) return active
        }
        return connectivityManager.allNetworks
            .mapNotNull { network ->
                val caps = connectivityManager.getNetworkCapabilities(network) ?: return@mapNotNull null
                if (!isUsableUnderlyingNetwork(caps)) return@mapNotNull null
                network to caps
            }
            // Prefer validated networks, then Wi-Fi, then cellular.
            .maxWithOrNull(
                compareBy<Pair<Network, NetworkCapabilities>> {
                    // false sorts before true, so validation decides first. For example, a
                    // validated cellular network beats an unvalidated Wi-Fi one.
                    it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
                    .thenBy { it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
                    .thenBy { it.second.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) },
            )
            ?.first
    }

    private fun findVpnNetwork(): Network? {
        return connectivityManager.allNetworks
            .mapNotNull { network ->
                val caps = connectivityManager.getNetworkCapabilities(network) ?: return@mapNotNull null
                // Only networks that have both VPN transport and internet capability qualify.
                // Among several, a validated one is preferred.
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ) {
                    return@mapNotNull null
                }
                network to caps
            }
            .maxWithOrNull(
                compareBy<Pair<Network, NetworkCapabilities>> {
                    it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                },
            )
            ?.first
    }

    /**
     * This is the shared filter for both branches of findUnderlyingNetwork.
     */
    private fun isUsableUnderlyingNetwork(caps: NetworkCapabilities): Boolean {
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    private data class ProbeTarget(val key: String, val url: String)

    private data class HttpSample(val bytes: Long, val durationMs: Long)

    private companion object {
        const val DOWNLINK_SAMPLE_MAX_BYTES = 128L * 1024L
        const val SUSTAINED_SAMPLE_MIN_BYTES = 64L * 1024L
        /**
         * The connect and read timeouts apply per step, while the 6 s call timeout bounds the
         * whole request, body reading included.
         */
        const val CONNECT_TIMEOUT_MS = 2_500
        const val READ_TIMEOUT_MS = 2_500
        const val DOWNLINK_READ_TIMEOUT_MS = 4_000

        /**
         * Each key labels the matching InternetProbeResult, and results keep this order.
         */
        val TARGETS = listOf(
            ProbeTarget("google", "https://www.gstatic.com/generate_204"),
            ProbeTarget("yandex", "https://ya.ru/"),
            ProbeTarget("vk", "https://vk.com/"),
        )

        /**
         * NO_PROXY bypasses any proxy selection. With retries off, a failed connection is reported
         * once rather than retried on another route.
         */
        val probeClient = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()
    }
}
