/*
 * Runs a tunnel engine for a single client that binds to it and talks through a Messenger. The
 * client sends START with a tun descriptor, a profile link and a network handle. The service
 * checks the network and loads the engine, then returns its sockets in a SOCKETS reply. After the
 * client answers PROTECTED, it sends READY and then STATS once per second. Failure, timeout,
 * unbinding, client death or loss of the network kills the whole process.
 */
package com.calmeto.app.vpn.awg

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import com.calmeto.app.vpn.networkFromHandle
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class Awg31ProcessService : Service() {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Only the first START launches an engine; the flag is never reset, so any later START is
   * ignored.
   */
  private val occupied = AtomicBoolean(false)
  /**
   * Completed by a PROTECTED message and awaited only after SOCKETS has been sent.
   */
  private val protectedSignal = CompletableDeferred<Unit>()
  private val main = Handler(Looper.getMainLooper())
  private var statisticsJob: Job? = null

  private val messenger = Messenger(
    Handler(Looper.getMainLooper()) { message ->
      if (message.sendingUid != Process.myUid()) return@Handler true
      when (message.what) {
        START ->
          if (occupied.compareAndSet(false, true)) {
            // The data and replyTo are copied out before launching, because the Message is
            // recycled once this handler returns.
            val data = Bundle(message.data)
            val reply = message.replyTo
            scope.launch { startEngine(data, reply) }
          }
        STOP -> Process.killProcess(Process.myPid())
        PROTECTED -> protectedSignal.complete(Unit)
      }
      true
    },
  )

  override fun onBind(intent: Intent?): IBinder = messenger.binder

  private suspend fun startEngine(data: Bundle, reply: Messenger?) {
    val tun = data.getParcelable<ParcelFileDescriptor>("tun")
    // Kills the process if startup has not finished in time.
    val watchdog = Runnable { Process.killProcess(Process.myPid()) }
    // The 15 s watchdog covers everything up to READY, including the 5 s PROTECTED wait.
    main.postDelayed(watchdog, 15_000)
    var started = false
    try {
      // A failed require or check throws into the Throwable branch, which sends FAILED and kills
      // the process.
      require(reply != null && tun != null)
      val profile = Awg31Profile.parse(requireNotNull(data.getString("profileLink")))
      val network = networkFromHandle(this, data.getLong("networkHandle"))
      val connectivity = getSystemService(ConnectivityManager::class.java)
      // Null capabilities, meaning the network is gone, fail this check just like a VPN transport
      // or a missing internet capability.
      check(connectivity.getNetworkCapabilities(network)?.let {
        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
          !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
      } == true)
      Awg31Native.load()
      check(Awg31Native.version() == "v3.1.20260828")
      val recipient = reply.binder
      recipient.linkToDeath({ Process.killProcess(Process.myPid()) }, 0)
      // detachFd hands the descriptor to the engine, so the later tun.close() does not close it.
      check(Awg31Native.start(tun.detachFd(), profile.nativeSettings()) == 1)
      // Marks that the engine is running, so the failure path knows it must call stop.
      started = true
      val socket = Awg31Native.socket(false)
      check(socket >= 0)
      listOf(socket, Awg31Native.socket(true)).filter { it >= 0 }.forEach { descriptor ->
        ParcelFileDescriptor.fromFd(descriptor).use { parcel -> network.bindSocket(parcel.fileDescriptor) }
      }
      // fromFd duplicates each descriptor; these copies are closed once the message has been sent.
      val protectedDescriptors = ArrayList<ParcelFileDescriptor>()
      try {
        listOf(socket, Awg31Native.socket(true)).filter { it >= 0 }
          .forEach { descriptor -> protectedDescriptors.add(ParcelFileDescriptor.fromFd(descriptor)) }
        val answer = Message.obtain(null, SOCKETS)
        answer.data = Bundle().apply { putParcelableArrayList("sockets", protectedDescriptors) }
        reply.send(answer)
      } finally {
        protectedDescriptors.forEach { runCatching { it.close() } }
      }
      // On timeout this throws TimeoutCancellationException, a CancellationException, so the
      // cancellation branch kills the process.
      withTimeout(5_000) { protectedSignal.await() }
      main.removeCallbacks(watchdog)
      reply.send(Message.obtain(null, READY))
      statisticsJob = scope.launch {
        try {
          // When the network disappears its capabilities become null, which ends the loop, and the
          // finally kills the process.
          while (isActive && connectivity.getNetworkCapabilities(network) != null) {
            val stats = Awg31Native.statistics()
            val message = Message.obtain(null, STATS)
            message.data = Bundle().apply {
              putLongArray("counters", stats)
              putLong("sampledAt", SystemClock.elapsedRealtime())
            }
            reply.send(message)
            delay(1_000)
          }
        } finally {
          Process.killProcess(Process.myPid())
        }
      }
    } catch (cancelled: CancellationException) {
      Process.killProcess(Process.myPid())
      throw cancelled
    } catch (_: Throwable) {
      runCatching { reply?.send(Message.obtain(null, FAILED)) }
      if (started) runCatching { Awg31Native.stop() }
      Process.killProcess(Process.myPid())
    } finally {
      // Closes the tun wrapper, which no longer owns the descriptor if it was detached.
      tun?.close()
      main.removeCallbacks(watchdog)
    }
  }

  /**
   * Unbinding kills the process, so the engine never outlives its client.
   */
  override fun onUnbind(intent: Intent?): Boolean {
    Process.killProcess(Process.myPid())
    return false
  }

  override fun onDestroy() {
    statisticsJob?.cancel()
    scope.cancel()
    super.onDestroy()
  }

  companion object {
    /**
     * START, STOP and PROTECTED come from the client; READY, FAILED, STATS and SOCKETS go back
     * through replyTo.
     */
    const val START = 1
    const val STOP = 2
    const val READY = 3
    const val FAILED = 4
    const val STATS = 5
    const val SOCKETS = 6
    const val PROTECTED = 7
  }
}
