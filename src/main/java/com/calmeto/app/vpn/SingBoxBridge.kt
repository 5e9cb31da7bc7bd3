/*
 * Runs the libbox proxy core inside the app's VpnService and serves as the platform layer that the
 * core calls back into. start checks the config, tears down any earlier session, then creates a
 * SatrixPlatform and a CommandServer and asks the server to load the config. SatrixPlatform builds
 * the tunnel, protects core sockets, looks up connection owners and reports interface changes. The
 * object's volatile fields hold the one live session, and stop clears each field before closing
 * its resource, so repeated or overlapping stops close nothing twice. tunLock makes openTun's
 * store of the tunnel descriptor and closeTun's removal of it mutually exclusive.
 */
package com.calmeto.app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Base64
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborEntry
import io.nekohasekai.libbox.NeighborEntryIterator
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.SocketException
import java.net.UnknownHostException
import java.security.KeyStore
import java.util.Collections
import java.util.Locale

internal object SingBoxBridge {
    private const val TAG = "SatrixSingBox"
    /**
     * Guards fileDescriptor so a descriptor being stored by openTun and one being closed by
     * closeTun never interleave.
     */
    private val tunLock = Any()
    /**
     * Set only after Libbox.setup returns, so a setup that throws is tried again on the next
     * start.
     */
    @Volatile private var setupDone = false
    @Volatile private var commandServer: CommandServer? = null
    @Volatile private var platform: SatrixPlatform? = null
    @Volatile private var fileDescriptor: ParcelFileDescriptor? = null
    @Volatile private var trafficMonitor: CoreTrafficMonitor? = null

    /**
     * Returns null whenever no session is active, because stop nulls trafficMonitor first.
     */
    internal fun trafficSnapshot(): CoreTrafficMonitor.Snapshot? = trafficMonitor?.snapshot()

    /**
     * Probes for the libbox classes by name, so a build without the library reports false instead
     * of failing later.
     */
    fun isAvailable(): Boolean =
        runCatching { Class.forName("io.nekohasekai.libbox.CommandServer") }.isSuccess

    /**
     * True only once the command server exists and openTun has handed over a descriptor; a started
     * server whose tunnel is not open yet counts as not running.
     */
    fun isRunning(): Boolean = commandServer != null && fileDescriptor != null

    fun start(
        service: SatrixVpnService,
        configJson: String,
        stillWanted: () -> Boolean,
    ): Result<Unit> = runCatching {
        // stillWanted is checked before slow work and again after stopping the old session, so a
        // cancel raised meanwhile ends the attempt early.
        if (!stillWanted()) error("connection_cancelled")
        ensureSetup(service)
        // The non-local return leaves start before stop() and before onFailure, so a config the
        // core rejects leaves any running session untouched.
        runCatching { Libbox.checkConfig(configJson) }.getOrElse { return Result.failure(it) }
        stop().getOrThrow()
        if (!stillWanted()) error("connection_cancelled")
        val nextPlatform = SatrixPlatform(service, stillWanted)
        val server = CommandServer(SatrixCommandHandler(), nextPlatform)
        server.start()
        // Fields are published before loading the config, so if startOrReloadService throws, the
        // onFailure stop can still close this server and platform.
        platform = nextPlatform
        commandServer = server
        server.startOrReloadService(configJson, OverrideOptions())
        val monitor = CoreTrafficMonitor()
        trafficMonitor = monitor
        // A traffic monitor that fails to start is ignored; the connection still counts as
        // started, and trafficSnapshot simply has less to report.
        runCatching {
            monitor.start()
        }.getOrDefault(Unit)
    }.onFailure { stop() }

    /**
     * The field is cleared before the close, so a second call finds null and closes nothing; any
     * exception from close is returned instead of thrown.
     */
    fun closeTun(): Result<Unit?> = synchronized(tunLock) {
        val descriptor = fileDescriptor
        fileDescriptor = null
        runCatching { descriptor?.close() }
    }

    /**
     * Each field is read and nulled before its resource is closed, so a re-entrant call, such as
     * serviceStop arriving during teardown, sees an empty session.
     */
    fun stop(): Result<Unit> = runCatching {
        val monitor = trafficMonitor
        trafficMonitor = null
        monitor?.close()
        val server = commandServer
        commandServer = null
        val activePlatform = platform
        platform = null
        if (server != null) {
            // Failures of closeService and close are swallowed separately, so the platform monitor
            // and the tunnel are still released.
            runCatching { server.closeService() }
            runCatching { server.close() }
        }
        activePlatform?.closeMonitor()
        closeTun()
    }

    /**
     * Synchronized on the object, so two concurrent starts cannot both run Libbox.setup.
     */
    @Synchronized
    @Throws(Exception::class)
    internal fun ensureSetup(context: Context) {
        if (setupDone) return
        val baseDirectory = context.filesDir
        baseDirectory.mkdirs()
        // getExternalFilesDir returns null when shared storage is unavailable, and work then falls
        // back to a "work" folder under filesDir.
        val workDirectory = context.getExternalFilesDir(null) ?: baseDirectory.resolve("work")
        workDirectory.mkdirs()
        val tempDirectory = context.cacheDir
        tempDirectory.mkdirs()
        runCatching {
            // The core takes underscore-separated tags, for example "en-US" becomes "en_US"; a
            // failure here is only logged.
            Libbox.setLocale(Locale.getDefault().toLanguageTag().replace("-", "_"))
        }.exceptionOrNull()?.let { Log.d(TAG, "set locale failed: ${it.message}") }
        Libbox.setup(
            SetupOptions().apply {
                basePath = baseDirectory.path
                workingPath = workDirectory.path
                tempPath = tempDirectory.path
                fixAndroidStack = true
                logMaxLines = 1000
                debug = false
                crashReportSource = "CALMETO Android"
                oomKillerEnabled = false
                oomKillerDisabled = true
            },
        )
        setupDone = true
    }

    /**
     * Answers the command server's control requests: the system proxy is always reported as
     * unavailable and disabled, reload and proxy toggles are only logged, and a stop request runs
     * the full bridge teardown.
     */
    internal class SatrixCommandHandler : CommandServerHandler {
        override fun getSystemProxyStatus(): SystemProxyStatus =
            SystemProxyStatus().apply {
                setAvailable(false)
                setEnabled(false)
            }

        override fun serviceReload() {
            Log.d(TAG, "service reload requested")
        }

        override fun serviceStop() {
            SingBoxBridge.stop()
        }

        override fun setSystemProxyEnabled(enabled: Boolean) {
            Log.d(TAG, "system proxy requested: $enabled")
        }

        override fun triggerNativeCrash() {
            error("Native crash requested")
        }

        override fun writeDebugMessage(message: String?) = Unit
    }

    /**
     * Holds a per-session stillWanted check and a cache of the last default interface it reported;
     * a new instance is made for each start.
     */
    private class SatrixPlatform(
        private val service: SatrixVpnService,
        private val stillWanted: () -> Boolean,
    ) : PlatformInterface {
        @Volatile private var defaultInterfaceCallback: ConnectivityManager.NetworkCallback? = null
        @Volatile private var lastDefaultInterfaceName: String? = null
        // -2: nothing reported yet, -1: reported that no default interface exists
        @Volatile private var lastDefaultInterfaceIndex = -2

        /**
         * Looked up on every access rather than cached.
         */
        private val connectivity: ConnectivityManager
            get() = service.getSystemService(ConnectivityManager::class.java)

        override fun autoDetectInterfaceControl(fd: Int) {
            // protect keeps the core's own socket out of the VPN routing so its traffic cannot
            // loop back into the tunnel; a failure is logged but not raised.
            if (!service.protect(fd)) Log.w(TAG, "failed to protect core socket from the VPN tunnel")
        }

        @Throws(Exception::class)
        override fun openTun(options: TunOptions): Int {
            if (!stillWanted()) error("connection_cancelled")
            if (VpnService.prepare(service) != null) error("android: VPN permission is missing")
            val builder = service.Builder()
                .setSession("CALMETO")
                .setMtu(if (options.getMTU() > 0) options.getMTU() else 9000)
            if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false)

            addAddresses(builder, options.getInet4Address())
            addAddresses(builder, options.getInet6Address())

            // DNS servers, routes and per-app lists are applied only when the core asks for
            // automatic routing; addresses are always added.
            if (options.getAutoRoute()) {
                if (options.getDNSMode().value != "disabled") {
                    addDnsServers(builder, options.getDNSServerAddress())
                }
                addRoutes(builder, options.getInet4RouteRange())
                addRoutes(builder, options.getInet6RouteRange())
                addPackages(builder, options.getIncludePackage(), true)
                addPackages(builder, options.getExcludePackage(), false)
            }

            if (options.isHTTPProxyEnabled() && Build.VERSION.SDK_INT >= 29) {
                builder.setHttpProxy(
                    ProxyInfo.buildDirectProxy(
                        options.getHTTPProxyServer(),
                        options.getHTTPProxyServerPort(),
                        options.getHTTPProxyBypassDomain().toList(),
                    ),
                )
            }

            // establish returns null when the VPN permission was revoked or the service is not
            // prepared, which ends the attempt with an error.
            val descriptor = builder.establish() ?: error("android: VPN interface was not established")
            return synchronized(tunLock) {
                // Cancellation is checked again under the lock because building the interface
                // takes time; a tunnel established after a cancel is closed right away instead of
                // being stored.
                if (!stillWanted()) {
                    descriptor.close()
                    error("connection_cancelled")
                }
                // Replacing an earlier descriptor closes it, and the bridge keeps ownership of the
                // new one, handing the core only the raw fd number.
                fileDescriptor?.close()
                fileDescriptor = descriptor
                descriptor.fd
            }
        }

        override fun useProcFS(): Boolean = false

        override fun findConnectionOwner(
            ipProtocol: Int,
            sourceAddress: String,
            sourcePort: Int,
            destinationAddress: String,
            destinationPort: Int,
        ): ConnectionOwner {
            // getConnectionOwnerUid exists only from API 29, so lookups fail with an error on
            // older systems.
            if (Build.VERSION.SDK_INT < 29) error("android: connection owner lookup is unavailable")
            val uid = connectivity.getConnectionOwnerUid(
                ipProtocol,
                InetSocketAddress(sourceAddress, sourcePort),
                InetSocketAddress(destinationAddress, destinationPort),
            )
            // A shared uid can map to several packages, and an unknown uid yields null, which
            // becomes an empty array; the user name is the first package or empty.
            val packages = service.packageManager.getPackagesForUid(uid).orEmpty()
            return ConnectionOwner().apply {
                setUserId(uid)
                setUserName(packages.firstOrNull().orEmpty())
                setAndroidPackageNames(StringArray(packages.asList().iterator()))
            }
        }

        override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
            // A null listener is ignored, and any earlier callback is unregistered first so only
            // one stays registered.
            val target = listener ?: return
            closeDefaultInterfaceMonitor(target)
            // Each event on any internet-capable network re-runs the underlying network choice;
            // notifyDefaultInterface filters out events that change nothing.
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = notifyDefaultInterface(target)
                override fun onLost(network: Network) = notifyDefaultInterface(target)
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = notifyDefaultInterface(target)
                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = notifyDefaultInterface(target)
            }
            defaultInterfaceCallback = callback
            runCatching {
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                connectivity.registerNetworkCallback(request, callback)
            }.onFailure {
                defaultInterfaceCallback = null
                Log.w(TAG, "default interface monitor unavailable: ${it.message}")
            }
            // Reports the current interface at once, so the listener gets a value even if
            // registering the callback failed.
            notifyDefaultInterface(target)
        }

        override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
            closeMonitor()
        }

        fun closeMonitor() {
            val callback = defaultInterfaceCallback ?: return
            defaultInterfaceCallback = null
            lastDefaultInterfaceName = null
            // Resets to the "nothing reported" state so the next monitor reports again even when
            // the interface is unchanged.
            lastDefaultInterfaceIndex = -2
            runCatching { connectivity.unregisterNetworkCallback(callback) }
        }

        @Throws(SocketException::class, UnknownHostException::class)
        override fun getInterfaces(): NetworkInterfaceIterator {
            // Joins each ConnectivityManager network with the Java interface of the same name;
            // networks lacking link properties, capabilities, a name or a matching system
            // interface are skipped.
            val systemInterfaces = java.net.NetworkInterface.getNetworkInterfaces()
                ?.let { Collections.list(it) }
                .orEmpty()
            val result = mutableListOf<NetworkInterface>()
            for (network in connectivity.allNetworks) {
                val linkProperties = connectivity.getLinkProperties(network) ?: continue
                val capabilities = connectivity.getNetworkCapabilities(network) ?: continue
                val name = linkProperties.interfaceName ?: continue
                val systemInterface = systemInterfaces.firstOrNull { it.name == name } ?: continue
                result += NetworkInterface().apply {
                    setName(name)
                    setIndex(systemInterface.index)
                    // An MTU that cannot be read falls back to 1500.
                    setMTU(runCatching { systemInterface.mtu }.getOrDefault(1500))
                    setType(toBoxType(capabilities))
                    // Metered means the network lacks NOT_METERED.
                    setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                    setDNSServer(
                        StringArray(
                            linkProperties.dnsServers.mapNotNull { it.hostAddress }.iterator(),
                        ),
                    )
                    setAddresses(
                        StringArray(systemInterface.interfaceAddresses.map { toPrefix(it) }.iterator()),
                    )
                    setFlags(boxFlags(systemInterface, capabilities))
                }
            }
            return InterfaceArray(result.iterator())
        }

        override fun underNetworkExtension(): Boolean = false
        override fun includeAllNetworks(): Boolean = false
        override fun clearDNSCache() = Unit
        override fun readWIFIState(): WIFIState = WIFIState("", "")
        override fun localDNSTransport(): LocalDNSTransport? = null
        override fun systemCertificates(): StringIterator {
            val certificates = mutableListOf<String>()
            runCatching {
                // AndroidCAStore lists both system and user-installed CAs; each is turned into a
                // PEM block with single-line base64.
                val keyStore = KeyStore.getInstance("AndroidCAStore").apply { load(null, null) }
                val aliases = keyStore.aliases()
                while (aliases.hasMoreElements()) {
                    val certificate = keyStore.getCertificate(aliases.nextElement())
                    certificates += "-----BEGIN CERTIFICATE-----\n" +
                        Base64.encodeToString(certificate.encoded, Base64.NO_WRAP) +
                        "\n-----END CERTIFICATE-----"
                }
            }.onFailure { Log.d(TAG, "system certificates unavailable: ${it.message}") }
            return StringArray(certificates.iterator())
        }

        override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
        override fun startNeighborMonitor(listener: NeighborUpdateListener?) {
            // Reports one empty neighbor table and never sends updates.
            listener?.updateNeighborTable(EmptyNeighborIterator)
        }
        override fun closeNeighborMonitor(listener: NeighborUpdateListener?) = Unit
        override fun registerMyInterface(name: String?) = Unit

        override fun sendNotification(notification: Notification) = Unit

        private fun addAddresses(builder: VpnService.Builder, prefixes: RoutePrefixIterator) {
            while (prefixes.hasNext()) {
                val prefix = prefixes.next()
                builder.addAddress(prefix.address(), prefix.prefix())
            }
        }

        private fun addRoutes(builder: VpnService.Builder, prefixes: RoutePrefixIterator) {
            while (prefixes.hasNext()) {
                val prefix = prefixes.next()
                builder.addRoute(prefix.address(), prefix.prefix())
            }
        }

        private fun addDnsServers(builder: VpnService.Builder, servers: StringIterator) {
            while (servers.hasNext()) builder.addDnsServer(servers.next())
        }

        /**
         * Packages are added one at a time, and the builder throws for a name that is not
         * installed, so missing apps are skipped instead of failing the whole tunnel.
         */
        private fun addPackages(builder: VpnService.Builder, packages: StringIterator, include: Boolean) {
            var requested = 0
            var applied = 0
            while (packages.hasNext()) {
                val packageName = packages.next()
                requested += 1
                runCatching {
                    if (include) builder.addAllowedApplication(packageName) else builder.addDisallowedApplication(packageName)
                    applied += 1
                }
            }
            // A VpnService with no allowed apps tunnels every app, so an allow-list where none
            // could be applied fails; for example 3 requested and 0 applied fails, while 3
            // requested and 1 applied goes on with that one app. Exclusions never fail.
            if (include && requested > 0 && applied == 0) error("split_tunnel_apps_unavailable")
        }

        /**
         * Used to turn the core's bypass domain iterator into the list ProxyInfo takes.
         */
        private fun StringIterator.toList(): List<String> = buildList {
            while (hasNext()) add(next())
        }

        @Throws(UnknownHostException::class)
        private fun toPrefix(interfaceAddress: InterfaceAddress): String =
            if (interfaceAddress.address is Inet6Address) {
                // Rebuilding from the raw bytes drops the scope id, so "fe80::1%wlan0" with prefix
                // 64 is reported as "fe80::1/64".
                Inet6Address.getByAddress(interfaceAddress.address.address).hostAddress + "/" + interfaceAddress.networkPrefixLength.toInt()
            } else {
                interfaceAddress.address.hostAddress + "/" + interfaceAddress.networkPrefixLength.toInt()
            }

        /**
         * Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports yields 0.
         */
        private fun toBoxType(capabilities: NetworkCapabilities): Int =
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            }

        private fun findUnderlyingNetwork(): Network? {
            // While the tunnel is up, the active network can be the VPN itself, so it is used only
            // when it has internet and is not a VPN.
            val active = connectivity.activeNetwork
            if (active != null) {
                val activeCapabilities = connectivity.getNetworkCapabilities(active)
                if (activeCapabilities != null &&
                    activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) return active
            }

            return connectivity.allNetworks
                .mapNotNull { network ->
                    val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
                    if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    ) return@mapNotNull null
                    network to capabilities
                }
                .maxWithOrNull(
                    compareBy<Pair<Network, NetworkCapabilities>> {
                        it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    }.thenBy { it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) },
                )
                ?.first
        }

        private fun notifyDefaultInterface(listener: InterfaceUpdateListener) {
            val network = findUnderlyingNetwork()
            if (network == null) {
                // The "no interface" state of an empty name and index -1 is sent only once per
                // loss, not on every callback.
                if (lastDefaultInterfaceName != "" || lastDefaultInterfaceIndex != -1) {
                    lastDefaultInterfaceName = ""
                    lastDefaultInterfaceIndex = -1
                    listener.updateDefaultInterface("", -1, false, false)
                }
                return
            }

            // A network with a blank or missing interface name, or whose index cannot be found,
            // leaves the last report in place rather than sending a partial update.
            val interfaceName = connectivity.getLinkProperties(network)?.interfaceName
                ?.takeIf { it.isNotBlank() }
                ?: return
            val interfaceIndex = runCatching { java.net.NetworkInterface.getByName(interfaceName)?.index ?: -1 }
                .getOrElse {
                    Log.d(TAG, "default interface index unavailable for $interfaceName: ${it.message}")
                    -1
                }
            if (interfaceIndex < 0) return
            // Sends only when the name or the index changes, so repeated capability callbacks on
            // one network report once.
            if (interfaceName != lastDefaultInterfaceName || interfaceIndex != lastDefaultInterfaceIndex) {
                lastDefaultInterfaceName = interfaceName
                lastDefaultInterfaceIndex = interfaceIndex
                listener.updateDefaultInterface(interfaceName, interfaceIndex, false, false)
            }
        }

        @Throws(SocketException::class)
        private fun boxFlags(systemInterface: java.net.NetworkInterface, capabilities: NetworkCapabilities): Int {
            var flags = 0
            // UP and RUNNING come from the INTERNET capability, not from the kernel's interface
            // state.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
            }
            if (systemInterface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
            if (systemInterface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
            if (systemInterface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
            return flags
        }
    }

    /**
     * Adapts a Kotlin iterator to the core's string iterator; it reads the source once and cannot
     * rewind.
     */
    private class StringArray(private val iterator: Iterator<String>) : StringIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
        override fun len(): Int = 0
    }

    private class InterfaceArray(private val iterator: Iterator<NetworkInterface>) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): NetworkInterface = iterator.next()
    }

    /**
     * hasNext is always false, so a consumer that follows the iterator contract never calls next.
     */
    private object EmptyNeighborIterator : NeighborEntryIterator {
        override fun hasNext(): Boolean = false
        override fun next(): NeighborEntry = NeighborEntry()
    }
}
