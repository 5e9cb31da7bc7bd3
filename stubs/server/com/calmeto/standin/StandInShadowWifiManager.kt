// The host's part Robolectric lacks: the device's local-only hotspot. Starting one does what the
// phone does: a new network interface comes up with a site-local IPv4 address (one end of a veth
// pair made with iproute2: a tap would have no carrier, and Java lists only running interfaces),
// then the app gets a reservation carrying the network's name and passphrase;
// closing the reservation removes the interface. The test JVM runs in a network namespace of its
// own (src/build/netns/bin/java), so this machine's network is not touched. Registered in
// robolectric.properties.
package com.calmeto.standin

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class StandInShadowWifiManager : ShadowWifiManager() {
    @RealObject
    private lateinit var wifi: WifiManager

    @Implementation
    protected fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        ip("link", "add", INTERFACE, "type", "veth", "peer", "name", "$INTERFACE-peer")
        ip("addr", "add", "192.168.49.1/24", "dev", INTERFACE)
        ip("link", "set", "$INTERFACE-peer", "up")
        ip("link", "set", INTERFACE, "up")
        val random = SecureRandom()
        val passphrase = (1..12).map { "abcdefghijkmnpqrstuvwxyz23456789"[random.nextInt(32)] }.joinToString("")
        val config = SoftApConfiguration.Builder()
            .setSsid("AndroidShare_${1000 + random.nextInt(9000)}")
            .setPassphrase(passphrase, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            .build()
        val reservation = wifi.LocalOnlyHotspotReservation(config)
        (handler ?: Handler(Looper.getMainLooper())).post { callback.onStarted(reservation) }
    }

    /** What closing the reservation calls: the hotspot's interface (with its peer) goes. */
    @Implementation
    protected fun stopLocalOnlyHotspot() = ip("link", "del", INTERFACE)

    private fun ip(vararg args: String) {
        val process = ProcessBuilder(listOf("ip") + args).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "ip ${args.joinToString(" ")}: $output" }
    }

    private companion object {
        const val INTERFACE = "standin-ap"
    }
}
