// The host's part Robolectric lacks for a VPN: the device's tun. VpnService.Builder's address,
// route and DNS calls parse numbers with libcore's InetAddress.parseNumericAddress, which the JVM
// lacks; here they are recorded as given, and establish() hands back a descriptor (an empty file)
// that stands for the tun interface and carries nothing. Registered in robolectric.properties.
package com.calmeto.standin

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class StandInShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    protected fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}
