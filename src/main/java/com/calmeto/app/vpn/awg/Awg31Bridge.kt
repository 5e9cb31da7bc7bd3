/*
 * Runs a VPN tunnel whose packet work happens in a separate AWG process, talking to it through
 * Messenger IPC. start() checks VPN permission and picks a non-VPN internet network to carry
 * traffic. It then establishes the tunnel interface and binds the process service. On connection
 * it sends START with a duplicated tunnel descriptor, the profile link and the network handle.
 * Replies land on a main-looper handler that completes the ready and first-handshake deferreds,
 * records traffic snapshots and protects sockets the process hands over. close() may run from any
 * thread, and the released flag makes start() abandon its work at each checkpoint.
 */
package com.calmeto.app.vpn.awg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock

import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.vpn.AppliedAppRouting
import com.calmeto.app.vpn.CoreTrafficMonitor
import com.calmeto.app.vpn.SatrixVpnService

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * IPC orchestrator for the AWG 3.1 process.
 * It owns the tunnel descriptor and hands only a duplicate of it to the process.
 */
class Awg31Bridge(private val service: SatrixVpnService) {
    /**
     * Set true only after READY and a first handshake both arrive in time. FAILED, a disconnect or
     * closeTun() clear it.
     */
    @Volatile private var running = false
    @Volatile private var latest: CoreTrafficMonitor.Snapshot? = null
    @Volatile private var remote: Messenger? = null
    @Volatile private var processBinder: IBinder? = null
    @Volatile private var tun: ParcelFileDescriptor? = null
    private val bound = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    private var connection: ServiceConnection? = null
    /**
     * Random per bridge instance and stamped on every snapshot it produces, so a new bridge gives
     * a new value.
     */
    private val epoch = UUID.randomUUID().toString()

    /**
     * True only while the handshake has succeeded, the tunnel is open, the remote binder is alive
     * and close() has not been called.
     */
    val isRunning: Boolean
        get() = running && tun != null && remote?.binder?.isBinderAlive == true && !released.get()

    /**
     * Returns the snapshot only if its age is 0 to 15 000 ms. For example, a snapshot taken at 100
     * 000 and read at 116 000 is 16 000 ms old, so the result is null. A timestamp in the future
     * gives a negative age and is rejected too.
     */
    fun trafficSnapshot(): CoreTrafficMonitor.Snapshot? =
        latest?.takeIf { isRunning && SystemClock.elapsedRealtime() - it.atMs in 0..15_000 }

    /**
     * Every failure is thrown as IllegalStateException with a short code. stillWanted is polled at
     * several checkpoints so the caller can cancel partway through.
     */
    suspend fun start(config: String, stillWanted: () -> Boolean) {
        val link = Awg31Config.link(config)
        val profile = Awg31Profile.parse(link)
        val routing = AppliedAppRouting.fromConfig(config)
        if (VpnService.prepare(service) != null) error("vpn_permission_missing")
        val manager = service.getSystemService(ConnectivityManager::class.java)
        // Candidates need internet capability and must not be VPNs. Sorting descending on the
        // validated flag puts validated networks before unvalidated ones, so a validated network
        // is picked when one exists.
        val underlying = manager.allNetworks.asSequence().filter { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@filter false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }.sortedByDescending { manager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true }.firstOrNull()
            ?: error("underlying_network_unavailable")
        // Checkpoint before any interface is created.
        if (!stillWanted() || released.get()) error("connection_cancelled")
        val builder = service.Builder()
            .setSession("CALMETO · AWG 3.1 · Экспериментально")
            .setMtu(profile.mtu)
            .addAddress(profile.address.removeSuffix("/32"), 32)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
        profile.dns.forEach { builder.addDnsServer(it) }
        // IncludeSelected tunnels only the listed packages, ExcludeSelected tunnels everything
        // except them, and All adds no filter.
        when (routing.mode) {
            SplitTunnelMode.All -> Unit
            SplitTunnelMode.IncludeSelected -> routing.packages.forEach { builder.addAllowedApplication(it) }
            SplitTunnelMode.ExcludeSelected -> routing.packages.forEach { builder.addDisallowedApplication(it) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        builder.setUnderlyingNetworks(arrayOf(underlying))
        val local = builder.establish() ?: error("vpn_interface_unavailable")
        // Shares a lock with closeTun(). A concurrent close() either finds tun set and closes it,
        // or start() sees released and closes local itself.
        synchronized(this) {
            if (released.get() || !stillWanted()) {
                local.close()
                error("connection_cancelled")
            }
            tun = local
        }
        // start() waits on both: ready completes on READY, and firstHandshake completes on a STATS
        // message whose third counter is positive.
        val ready = CompletableDeferred<Unit>()
        val firstHandshake = CompletableDeferred<Unit>()
        // Runs on the main thread. Messages from any other UID are ignored.
        val handler = Handler(Looper.getMainLooper()) { message ->
            if (message.sendingUid != Process.myUid()) return@Handler true
            // READY: started, FAILED: start error, STATS: traffic counters, SOCKETS: sockets to protect
            when (message.what) {
                Awg31ProcessService.READY -> ready.complete(Unit)
                Awg31ProcessService.FAILED -> {
                    running = false
                    ready.completeExceptionally(IllegalStateException("awg31_start_failed"))
                }
                Awg31ProcessService.STATS -> {
                    val counters = message.data.getLongArray("counters") ?: return@Handler true
                    // Exactly three non-negative counters are accepted. [0] and [1] go into the
                    // snapshot, and [2] > 0 signals a handshake.
                    if (counters.size != 3 || counters.any { it < 0L }) return@Handler true
                    latest = CoreTrafficMonitor.Snapshot(epoch, counters[0], counters[1], SystemClock.elapsedRealtime())
                    if (counters[2] > 0L) firstHandshake.complete(Unit)
                }
                Awg31ProcessService.SOCKETS -> {
                    val sockets = message.data.getParcelableArrayList<ParcelFileDescriptor>(
                        "sockets",
                    ).orEmpty()
                    // true only after every descriptor has received protect() == true.
                    val protected = runCatching {
                        // An empty list counts as failure, so success needs at least one socket
                        // and protect() returning true for each one.
                        if (sockets.isEmpty()) error("Check failed.")
                        sockets.forEach {
                            if (!service.protect(it.fd)) error("Check failed.")
                        }
                    }.isSuccess
                    // The bridge keeps none of the received descriptors and closes them all
                    // whether or not protection succeeded.
                    sockets.forEach { runCatching { it.close() } }
                    runCatching {
                        // PROTECTED acknowledges protection, STOP reports failure
                        remote?.send(Message.obtain(null, if (protected) Awg31ProcessService.PROTECTED else Awg31ProcessService.STOP))
                    }
                    // Failing ready makes start()'s await throw, which in turn closes the bridge.
                    if (!protected) ready.completeExceptionally(IllegalStateException("awg31_socket_protection_failed"))
                }
            }
            true
        }
        val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // A connection that arrives after close() or cancellation is torn down at once.
                if (released.get() || !stillWanted()) { close(); return }
                try {
                    val messenger = Messenger(service)
                    remote = messenger
                    processBinder = service
                    // Only a duplicate is parcelled, and use closes it after sending, so the
                    // bridge's own tun stays open.
                    ParcelFileDescriptor.dup(local.fileDescriptor).use { duplicate ->
                        val message = Message.obtain(null, Awg31ProcessService.START).apply {
                            replyTo = Messenger(handler)
                            data = Bundle().apply {
                                putParcelable("tun", duplicate)
                                putString("profileLink", link)
                                putLong("networkHandle", underlying.networkHandle)
                            }
                        }
                        messenger.send(message)
                    }
                } catch (_: Exception) {
                    // Any failure while sending START fails ready and tears everything down.
                    ready.completeExceptionally(IllegalStateException("awg31_start_failed")); close()
                }
            }

            // completeExceptionally does nothing to an already completed deferred. After a
            // successful start, this therefore only clears running and remote.
            override fun onServiceDisconnected(name: ComponentName) {
                running = false
                remote = null
                val exception = IllegalStateException("awg31_process_stopped")
                ready.completeExceptionally(exception)
                firstHandshake.completeExceptionally(exception)
                // compareAndSet makes sure unbindService runs once, even if close() races with
                // this callback.
                if (bound.compareAndSet(true, false)) {
                    connection?.let { bound -> runCatching { service.unbindService(bound) } }
                }
            }

            // A dead binding and a null binding are handled exactly like a disconnect.
            override fun onBindingDied(name: ComponentName) = onServiceDisconnected(name)
            override fun onNullBinding(name: ComponentName) = onServiceDisconnected(name)
        }
        connection = serviceConnection
        val didBind = service.bindService(Intent(service, Awg31ProcessService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        bound.set(didBind)
        // close() may have run during bindService, before bound was set, and then skipped
        // unbinding. Closing again unbinds.
        if (released.get()) close()
        if (!didBind) error("awg31_process_unavailable")
        try {
            // One 18-second budget covers both the process start and the first handshake.
            withTimeout(18_000L) { ready.await(); firstHandshake.await() }
            if (!stillWanted() || released.get()) error("connection_cancelled")
            running = true
        } catch (_: TimeoutCancellationException) {
            close()
            throw IllegalStateException("awg31_handshake_timeout")
        } catch (exception: Throwable) {
            close()
            throw exception
        }
    }

    /** Closes the outer fd immediately; process shutdown is confirmed separately. */
    fun closeTun() {
        // Clearing tun before closing it makes a second call a no-op.
        synchronized(this) {
            running = false
            val descriptor = tun; tun = null
            runCatching { descriptor?.close() }
        }
    }

    /**
     * Polls every 25 ms until the process binder dies or 2.5 s pass, and returns quietly either
     * way. It returns at once if no process ever connected.
     */
    suspend fun awaitTermination() {
        val binder = processBinder ?: return
        withTimeoutOrNull(2_500) { while (binder.isBinderAlive) delay(25) }
    }

    fun close() {
        // Set first so that any start() step still in flight sees the release.
        released.set(true)
        closeTun()
        latest = null
        // Asks the process to shut down. A send failure is ignored because the process may already
        // be gone.
        runCatching { remote?.send(Message.obtain(null, Awg31ProcessService.STOP)) }
        remote = null
        if (bound.compareAndSet(true, false)) connection?.let { runCatching { service.unbindService(it) } }
    }
}
