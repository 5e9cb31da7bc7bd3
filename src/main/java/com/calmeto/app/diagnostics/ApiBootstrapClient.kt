/*
 * Sends one API request through a bound helper service, trying up to four cached VLESS routes in
 * turn over the first non-VPN network with internet access, and returns the first reply whose
 * status is 200, 401 or 403. read holds a lock, so only one read call runs at a time. For each
 * route it binds ApiBootstrapService, sends the request through a Messenger, waits on a one-slot
 * queue, then unbinds. An empty Bundle in the queue marks a failed attempt. A route that answered
 * 200 for the current session token is stored in workingRoute and tried first next time on the
 * same network.
 */
package com.calmeto.app.diagnostics

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.SystemClock
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.VpnRoute
import com.calmeto.app.vpn.verifiedMobileVariants
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object ApiBootstrapClient {
    private val lock = Any()
    /**
     * Holds the last successful route, keyed by network handle and token, and is queried with the
     * current elapsedRealtime.
     */
    private val workingRoute = WorkingApiRoute()

    // First network with internet access that is not a VPN.
    private fun underlyingNetwork(context: Context): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        return cm.allNetworks.firstNotNullOfOrNull { candidate ->
            cm.getNetworkCapabilities(candidate)
                ?.takeIf { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
                ?.let { candidate }
        }
    }

    /**
     * Returns null when there is no underlying network or no session token.
     */
    fun recentRouteId(context: Context, settings: AppSettings): String? {
        val network = underlyingNetwork(context) ?: return null
        val token = settings.sessionToken ?: return null
        return workingRoute.recent(network.networkHandle, token, SystemClock.elapsedRealtime())
    }

    fun read(context: Context, settings: AppSettings, path: String, token: String): Bundle? = synchronized(lock) {
        // Rejected paths return null before any binding or network lookup.
        if (!ApiBootstrapService.allowedPath(path)) return null
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = underlyingNetwork(context) ?: return null
        val capabilities = cm.getNetworkCapabilities(network)
        val isMobile = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        val recentRouteId = workingRoute.recent(network.networkHandle, token, SystemClock.elapsedRealtime())
        // Cellular networks start with relay routes, other networks with direct routes. In the
        // sort below, an id missing from this list gets key 4, so it ranks after every listed id.
        // Ties fall back to priority.
        val order = if (isMobile) {
            listOf("mobile-relay-germany-max", "direct-germany-lte-max", "mobile-relay-germany-ws", "direct-germany-lte-vk-id")
        } else {
            listOf("direct-germany-lte-max", "direct-germany-lte-vk-id", "edge-finland", "mobile-relay-germany-max")
        }
        // The last working route goes first, then the preferred order, then route priority.
        val available = verifiedMobileVariants(settings.cachedRoutes)
            .filter { it.profileLink.startsWith("vless://") }
            .sortedWith(compareBy<VpnRoute> { route -> if (route.id == recentRouteId) -1 else order.indexOf(route.id).takeIf { it >= 0 } ?: order.size }.thenBy { it.priority })
            .take(4)
        // All attempts share 45 seconds. Each poll waits at most 14 seconds or the time left, so
        // after three 14-second timeouts a fourth route gets at most 3 seconds.
        val deadline = SystemClock.elapsedRealtime() + 45_000L
        for (route in available) {
            if (SystemClock.elapsedRealtime() >= deadline) break
            // With capacity 1 the first offer wins, and later offers such as a disconnect after
            // the reply are dropped.
            val queue = LinkedBlockingQueue<Bundle>(1)
            val deathSignal = CountDownLatch(1)
            // Replies are handled on the main looper while this thread blocks in poll, so read
            // must not run on the main thread or no reply could arrive.
            val replyTo = Messenger(Handler(Looper.getMainLooper()) { message ->
                queue.offer(Bundle(message.data))
                true
            })
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    try {
                        binder?.linkToDeath({ deathSignal.countDown() }, 0)
                    } catch (_: RemoteException) {
                        // An already dead binder ends the attempt at once with an empty Bundle.
                        deathSignal.countDown()
                        queue.offer(Bundle())
                        return
                    }
                    val deliver = runCatching {
                        val messenger = Messenger(binder)
                        val message = Message.obtain(null, 1)
                        message.replyTo = replyTo
                        message.data = Bundle().apply {
                            putString("path", path)
                            putString("token", token)
                            putString("device", settings.deviceInstallId)
                            putString("profile", route.profileLink)
                            putLong("network", network.networkHandle)
                        }
                        messenger.send(message)
                    }
                    // A failure building or sending the message ends the attempt now instead of at
                    // the poll timeout.
                    if (deliver.isFailure) queue.offer(Bundle())
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    deathSignal.countDown()
                    queue.offer(Bundle())
                }

                override fun onBindingDied(name: ComponentName?) {
                    deathSignal.countDown()
                    queue.offer(Bundle())
                }

                // deathSignal is not released here, so the cleanup after unbinding waits its full
                // 1.5 seconds.
                override fun onNullBinding(name: ComponentName?) {
                    queue.offer(Bundle())
                }
            }
            // Both a thrown exception and false from bindService skip to the next route.
            val bound = runCatching { context.bindService(Intent(context, ApiBootstrapService::class.java), connection, Context.BIND_AUTO_CREATE) }.getOrDefault(false)
            if (!bound) continue
            val result = try {
                // Returns null on timeout. coerceAtLeast keeps the wait positive once the deadline
                // has just passed.
                queue.poll(minOf(14_000L, deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            } catch (e: Throwable) {
                runCatching { context.unbindService(connection) }
                deathSignal.await(1_500L, TimeUnit.MILLISECONDS)
                throw e
            }
            runCatching { context.unbindService(connection) }
            // Waits up to 1.5 seconds for the binder death or disconnect before the next attempt.
            // Its result is ignored.
            deathSignal.await(1_500L, TimeUnit.MILLISECONDS)
            android.util.Log.i("SatrixApiRecovery", "bootstrap_attempt=${route.id} status=${result?.getInt("status") ?: 0}")
            // A timeout tries the next route. An empty Bundle reads as status 0 and also falls
            // through.
            val status = result?.getInt("status") ?: continue
            // 401 and 403 end the loop like 200. Any other status moves on to the next route.
            if (status in listOf(200, 401, 403)) {
                // A 200 is remembered only while the token still equals the stored session token.
                if (status == 200 && token == settings.sessionToken) {
                    workingRoute.remember(route.id, network.networkHandle, token, SystemClock.elapsedRealtime())
                }
                android.util.Log.i("SatrixApiRecovery", "bootstrap_route=${route.id} status=$status")
                return result
            }
        }
        return null
    }
}
