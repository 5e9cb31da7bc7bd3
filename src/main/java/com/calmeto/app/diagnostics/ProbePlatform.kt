/*
 * Implements the engine's PlatformInterface so that the engine uses one given underlying Network
 * and nothing else. Socket control first checks that the network is not a VPN, then binds each
 * socket to it. Interface queries return a single interface built from that network's link
 * properties and capabilities. DNS lookups resolve through the same network. Creating a TUN and
 * looking up a connection owner both throw, and most monitor and notification hooks do nothing.
 * Lists go back to the engine through the single-pass StringIterator helper at the end.
 */
package com.calmeto.app.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Base64
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.security.KeyStore

internal class ProbePlatform(
  context: Context,
  private val network: Network,
) : PlatformInterface {
  private val connectivity = context.getSystemService(ConnectivityManager::class.java)

  override fun autoDetectInterfaceControl(fd: Int) {
    // The comparison with false fails both when the capabilities are null (the network is gone)
    // and when the network carries VPN transport, so in either case the check throws before any
    // socket is bound.
    check(connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false) {
      "underlying_network_lost"
    }
    // fromFd wraps a duplicate of fd, so use closes only that duplicate, while the binding stays
    // on the socket the two descriptors share.
    ParcelFileDescriptor.fromFd(fd).use { descriptor -> network.bindSocket(descriptor.fileDescriptor) }
  }

  override fun openTun(options: TunOptions): Int {
    error("research_tun_forbidden")
  }

  override fun findConnectionOwner(
    protocol: Int,
    source: String?,
    sourcePort: Int,
    destination: String?,
    destinationPort: Int,
  ): ConnectionOwner {
    error("research_owner_lookup_forbidden")
  }

  /**
   * Reports the interface once at start and never sends updates, since
   * closeDefaultInterfaceMonitor does nothing.
   */
  override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
    val link = connectivity.getLinkProperties(network)
      ?: error("underlying_network_lost")
    val name = link.interfaceName ?: error("underlying_network_lost")
    val interfaceRecord = NetworkInterface.getByName(name)
      ?: error("underlying_interface_missing")
    listener?.updateDefaultInterface(name, interfaceRecord.index, false, false)
  }

  override fun getInterfaces(): NetworkInterfaceIterator {
    val link = connectivity.getLinkProperties(network)
      ?: error("underlying_network_lost")
    val capabilities = connectivity.getNetworkCapabilities(network)
      ?: error("underlying_network_lost")
    val platform = NetworkInterface.getByName(link.interfaceName)
      ?: error("underlying_interface_missing")
    val item = io.nekohasekai.libbox.NetworkInterface().apply {
      name = platform.name
      index = platform.index
      mtu = platform.mtu
      // Always reports up and running, whatever the interface's real flags are.
      flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
      // Wi-Fi maps to 0 and every other transport, such as cellular or ethernet, maps to 1.
      type = if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 1 else 0
      metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
      addresses = link.linkAddresses.map { it.toString() }.strings()
      dnsServer = link.dnsServers.mapNotNull { it.hostAddress }.strings()
    }
    // The iterator yields the one item exactly once; a second next() fails the check.
    var remaining = true
    return object : NetworkInterfaceIterator {
      override fun hasNext(): Boolean = remaining

      override fun next(): io.nekohasekai.libbox.NetworkInterface {
        check(remaining)
        remaining = false
        return item
      }
    }
  }

  override fun underNetworkExtension(): Boolean = false

  override fun includeAllNetworks(): Boolean = false

  /**
   * Returns empty strings in both fields.
   */
  override fun readWIFIState(): WIFIState = WIFIState("", "")

  override fun systemCertificates(): StringIterator {
    // AndroidCAStore must be loaded with null arguments before its aliases can be read.
    val keyStore = KeyStore.getInstance("AndroidCAStore").apply { load(null, null) }
    // Each certificate is PEM-wrapped as one unbroken base64 line.
    val values = keyStore.aliases().toList().map { alias ->
      "-----BEGIN CERTIFICATE-----\n" +
        Base64.encodeToString(keyStore.getCertificate(alias).encoded, Base64.NO_WRAP) +
        "\n-----END CERTIFICATE-----"
    }
    return values.strings()
  }

  override fun clearDNSCache() = Unit

  override fun sendNotification(notification: Notification?) = Unit

  override fun localDNSTransport(): LocalDNSTransport = object : LocalDNSTransport {
    override fun raw(): Boolean = false

    override fun exchange(context: ExchangeContext?, message: ByteArray?) {
      // Raw message exchange is never served and always reports error code 2.
      context?.errorCode(2)
    }

    override fun lookup(context: ExchangeContext?, family: String?, domain: String?) {
      try {
        // A null domain fails requireNotNull, and that exception, like any resolution failure,
        // ends in error code 2.
        val addresses = this@ProbePlatform.network.getAllByName(requireNotNull(domain))
          .filter {
            // Any family other than "ip4" or "ip6", including null, keeps every address.
            when (family) {
              "ip4" -> it is Inet4Address
              "ip6" -> it is Inet6Address
              else -> true
            }
          }
          .mapNotNull { address -> address.hostAddress }
        // For example, a host with only IPv6 addresses looked up with "ip4" filters down to
        // nothing and reports code 3.
        if (addresses.isEmpty()) {
          context?.errorCode(3)
        } else {
          // More than one address is returned as a single newline-separated string.
          context?.success(addresses.joinToString("\n"))
        }
      } catch (_: Exception) {
        context?.errorCode(2)
      }
    }
  }

  override fun useProcFS(): Boolean = false

  override fun startNeighborMonitor(listener: NeighborUpdateListener?) = Unit

  override fun closeNeighborMonitor(listener: NeighborUpdateListener?) = Unit

  override fun registerMyInterface(name: String?) = Unit

  override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

  override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) = Unit

  private companion object {
    /**
     * Makes one pass over the list; len() always gives the full size, however many items have
     * already been read.
     */
    fun List<String>.strings(): StringIterator {
      val iterator = iterator()
      return object : StringIterator {
        override fun len(): Int = this@strings.size

        override fun hasNext(): Boolean = iterator.hasNext()

        override fun next(): String = iterator.next()
      }
    }
  }
}
