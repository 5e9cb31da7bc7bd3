// The host's part Robolectric lacks for a VPN: the device's tun. VpnService.Builder's address,
// route and DNS calls parse numbers with libcore's InetAddress.parseNumericAddress, which the JVM
// lacks; here they are recorded as given, app rules are checked against the packages installed on
// the host (NameNotFoundException for one that is not, as on the device) and recorded, and
// establish() hands back a descriptor (an empty file) that stands for the tun interface and carries
// nothing, and lists a VPN network with internet, as the device does while a VPN is up. Registered
// in robolectric.properties.
package com.calmeto.standin

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@Implements(VpnService.Builder::class)
class StandInShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApplications = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    protected fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowedApplications += installed(packageName) }

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowedApplications += installed(packageName) }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun installed(packageName: String): String =
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0).packageName

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        established = this
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val vpn = ShadowNetwork.newInstance(VPN_NETWORK_ID)
        connectivity.addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        return ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        private const val VPN_NETWORK_ID = 4242

        /** The builder of the tun established last, for tests to read its rules. */
        var established: StandInShadowVpnBuilder? = null
    }
}
