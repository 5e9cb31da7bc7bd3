/*
 * Hands out sockets on whatever network selectUnderlyingNetwork picks for the context, using that
 * network's socketFactory, and falls back to SocketFactory.getDefault() when it returns null.
 * Every createSocket overload passes its arguments unchanged to that chosen factory.
 */
package com.calmeto.app.data

import android.content.Context
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

internal class UnderlyingNetworkSocketFactory(
    private val context: Context,
) : SocketFactory() {
    override fun createSocket(): Socket = selectedFactory().createSocket()

    override fun createSocket(host: String, port: Int): Socket = selectedFactory().createSocket(host, port)

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        selectedFactory().createSocket(host, port, localHost, localPort)

    override fun createSocket(host: InetAddress, port: Int): Socket = selectedFactory().createSocket(host, port)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        selectedFactory().createSocket(address, port, localAddress, localPort)

    /**
     * The network is looked up again on every call rather than cached, so each new socket follows
     * the selection in effect when it is created.
     */
    private fun selectedFactory(): SocketFactory = selectUnderlyingNetwork(context)?.socketFactory ?: getDefault()
}
