/*
 * Shares a connected VPN over an Android local-only hotspot without root. start() records the
 * device's private IPv4 addresses and asks WifiManager for a hotspot. It then finds the hotspot's
 * own address by comparing addresses before and after, reads the SSID and passphrase, creates
 * random proxy credentials, publishes them through RootlessShareStatus and calls restartVpn so the
 * rebuilt config passes through inject(). A generation counter is raised on every attempt and
 * every stop(), so late callbacks and coroutines can see they are stale and exit.
 */
package com.calmeto.app.vpn

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RootlessVpnShare(
    private val context: Context,
    private val restartVpn: () -> Unit
) {
    /**
     * Main.immediate runs launched blocks at once when already on the main thread, and
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val random = SecureRandom()
    /**
     * Held while the hotspot is up, since closing it releases the hotspot. Guarded by the instance
     * lock.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    @Volatile
    private var active: RootlessShareState? = null

    /**
     * Attempt counter that each callback compares with the value it captured, so raising it
     * cancels everything left from an older attempt.
     */
    @Volatile
    private var generation = 0

    /**
     * Gives 32 lowercase hex characters, because a negative byte prints as its unsigned value, for
     * example -1 becomes "ff".
     */
    private fun secret(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /**
     * getNetworkInterfaces can return null, which yields an empty set here.
     */
    private fun localAddresses(): Set<String> = NetworkInterface.getNetworkInterfaces()
        ?.toList()
        .orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .filter { it.isSiteLocalAddress }
        .mapNotNull { it.hostAddress }
        .toSet()

    fun start() {
        main.launch {
            if (VpnStateStore.state != "connected") return@launch
            if (active != null || RootlessShareStatus.state.value.phase == "starting") return@launch
            // startLocalOnlyHotspot exists only from API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                RootlessShareStatus.mutable.value = RootlessShareState("unavailable", "Раздача без root требует Android 8 или новее.")
                return@launch
            }

            // Raised before the hotspot starts so the callbacks below carry this attempt's number.
            val attempt = synchronized(this@RootlessVpnShare) { ++generation }
            // Baseline for the comparison, so it must be taken before the hotspot adds its
            // interface.
            val before = try {
                localAddresses()
            } catch (_: Exception) {
                fail("Не удалось проверить сетевые адаптеры.")
                return@launch
            }
            RootlessShareStatus.mutable.value = RootlessShareState("starting")
            val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
            try {
                wifi.startLocalOnlyHotspot(
                    object : WifiManager.LocalOnlyHotspotCallback() {
                        override fun onStarted(value: WifiManager.LocalOnlyHotspotReservation) {
                            synchronized(this@RootlessVpnShare) {
                                // A newer start() or stop() ran in the meantime, so this hotspot
                                // is released instead of kept.
                                if (attempt != generation) {
                                    value.close()
                                    return
                                }
                                reservation = value
                            }
                            main.launch {
                                // The hotspot's address is the single site-local address that appeared after starting it.
                                var address = emptySet<String>()
                                // Polls 20 times, waiting 100 ms after each miss (about 2 s in
                                // all), because the interface can get its address after onStarted.
                                // Only the last poll decides: zero or several new addresses fail
                                // instead of guessing.
                                repeat(20) {
                                    if (attempt != generation) return@launch
                                    address = runCatching { localAddresses() - before }.getOrDefault(emptySet())
                                    if (address.size != 1) delay(100)
                                }
                                if (attempt != generation) return@launch
                                if (address.size != 1) {
                                    fail("Не удалось безопасно определить адрес точки доступа.")
                                    return@launch
                                }
                                // softApConfiguration exists from API 30. Older releases only have
                                // the deprecated WifiConfiguration, which can be null.
                                val ssid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    value.softApConfiguration.ssid
                                } else {
                                    @Suppress("DEPRECATION")
                                    value.wifiConfiguration?.SSID
                                }
                                val password = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    value.softApConfiguration.passphrase
                                } else {
                                    @Suppress("DEPRECATION")
                                    value.wifiConfiguration?.preSharedKey
                                }
                                // A network without a name or passphrase is refused.
                                if (ssid.isNullOrBlank() || password.isNullOrBlank()) {
                                    fail("Android не вернул защищённую сеть. Раздача остановлена.")
                                    return@launch
                                }
                                // Checked again under the lock so that stop() cannot run between
                                // the check and publishing.
                                synchronized(this@RootlessVpnShare) {
                                    if (attempt != generation) return@launch
                                    active = RootlessShareState("connecting", null, ssid, password, address.single(), secret(), secret())
                                    RootlessShareStatus.mutable.value = active!!
                                    // The restarted VPN rebuilds its config through inject(),
                                    // which now sees active.
                                    restartVpn()
                                }
                            }
                        }

                        override fun onStopped() {
                            // When Android stops the hotspot, the share is cleared and the VPN
                            // restarted so that its config drops the proxy.
                            if (attempt == generation) {
                                stop()
                                restartVpn()
                            }
                        }

                        override fun onFailed(reason: Int) {
                            if (attempt == generation) fail("Точка доступа недоступна. Отключите обычную раздачу в настройках Android и повторите.")
                        }
                    },
                    Handler(Looper.getMainLooper())
                )
                // Watchdog that fails the attempt if no share is active after 15 s. A stop or a
                // newer attempt changes generation and silences it.
                main.launch {
                    delay(15_000)
                    if (attempt == generation && active == null) fail("Android не включил точку доступа. Повторите попытку.")
                }
            } catch (_: SecurityException) {
                fail("Разрешите доступ к устройствам поблизости и Wi-Fi в настройках Android.")
            } catch (_: Exception) {
                fail("Этот телефон не поддерживает безопасную раздачу в текущем режиме.")
            }
        }
    }

    /**
     * Returns config unchanged when nothing is shared or when RootlessShareConfig.inject returns
     * null. The non-null assertions hold because start() sets all three fields in one constructor
     * call.
     */
    fun inject(config: String): String {
        val share = active ?: return config
        return RootlessShareConfig.inject(
            config,
            share.proxyAddress!!,
            share.proxyUser!!,
            share.proxyPassword!!
        ) ?: config
    }

    /**
     * Moves the published state from connecting to active, and does nothing once the share has
     * been stopped.
     */
    @Synchronized
    fun connected() {
        active?.let { RootlessShareStatus.mutable.value = it.copy(phase = "active") }
    }

    @Synchronized
    fun stop() {
        // Raised first so that every pending callback and coroutine of the current attempt stops.
        // A failing close() on the reservation is ignored.
        ++generation
        active = null
        reservation?.runCatching { close() }
        reservation = null
        RootlessShareStatus.mutable.value = RootlessShareState()
    }

    /**
     * The error is written after stop() resets the status, so it is the state that remains.
     */
    @Synchronized
    private fun fail(message: String) {
        stop()
        RootlessShareStatus.mutable.value = RootlessShareState("error", message)
    }

    /**
     * After cancel the scope runs nothing more, so a later start() on this instance does nothing.
     */
    fun close() {
        stop()
        main.cancel()
    }
}
