// The host's part Robolectric lacks: per-network name resolution. The real Network.getAllByName and
// getByName call libcore's InetAddress.getAllByNameOnNet, which the JVM lacks; here they go to the
// JVM resolver (the stand-in hosts file). Registered in src/test/resources/robolectric.properties.
package com.calmeto.standin

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class StandInShadowNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)
}
