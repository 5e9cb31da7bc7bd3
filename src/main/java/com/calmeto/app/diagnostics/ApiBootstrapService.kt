/*
 * Answers Messenger requests by running one GET through a short-lived libbox CommandServer. Each
 * message's bundle supplies the path, session token, device id, outbound profile and network
 * handle. read checks the path against a fixed list, then starts the engine with a local mixed
 * inbound and that one outbound. It sends the request through the inbound as an HTTP proxy and
 * tears the engine down in every case. Each request gets a reply with what=1 carrying status and
 * body, or an empty bundle when it is refused or fails.
 */
package com.calmeto.app.diagnostics

import android.app.Service
import android.content.Intent
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import com.calmeto.app.data.AppSettings
import com.calmeto.app.vpn.ProtocolOutboundFactory
import com.calmeto.app.vpn.SingBoxBridge
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.OverrideOptions
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request

/**
 * Bound by ApiBootstrapClient when the API cannot be read directly: performs one authenticated
 * GET of an allowed read path through the route the client names, on its network, and answers
 * {status, body}.
 */
class ApiBootstrapService : Service() {
    /**
     * Requests run one at a time on this thread, off the main looper, so the blocking engine start
     * and HTTP call in read don't stall the service.
     */
    private val thread = HandlerThread("api-bootstrap").apply { start() }
    private val messenger = Messenger(Handler(thread.looper) { message ->
        val data = message.data
        val reply = Message.obtain(null, 1)
        // A failure still produces a reply with an empty bundle, so a waiting client is answered
        // whenever replyTo is set.
        reply.data = runCatching { read(data) }.onFailure { Log.w("ApiBootstrap", "read failed: $it") }.getOrElse { Bundle() }
        // Sending to a client that has gone away throws; runCatching drops that so the handler
        // still returns true.
        runCatching { message.replyTo?.send(reply) }
        true
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        // quitSafely lets messages already due be handled before the thread stops.
        thread.quitSafely()
        super.onDestroy()
    }

    private fun read(data: Bundle): Bundle {
        val path = data.getString("path").orEmpty()
        val token = data.getString("token").orEmpty()
        // An empty bundle with no status key is the refusal; no engine is started for a disallowed
        // path or a blank token.
        if (!allowedPath(path) || token.isBlank()) return Bundle()
        // The engine runs the route on the client's network, with no tun: its local mixed inbound is
        // the GET's proxy.
        SingBoxBridge.ensureSetup(this)
        // Binding port 0 on loopback gets a free port from the OS; the socket is closed at once so
        // the engine's inbound can bind that port.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val config = buildJsonObject {
            put("inbounds", buildJsonArray {
                add(buildJsonObject { put("type", "mixed"); put("tag", "bootstrap"); put("listen", "127.0.0.1"); put("listen_port", port) })
            })
            put("outbounds", buildJsonArray { add(ProtocolOutboundFactory.create(data.getString("profile").orEmpty())) })
            put("route", buildJsonObject { put("final", "proxy") })
        }
        // Anything thrown before the try, such as by the outbound factory or the handle
        // conversion, reaches the handler's runCatching and yields an empty reply.
        val engine = CommandServer(SingBoxBridge.SatrixCommandHandler(), ProbePlatform(this, Network.fromNetworkHandle(data.getLong("network"))))
        // The 12-second callTimeout bounds the whole call, including the connect through the local
        // proxy.
        val builder = OkHttpClient.Builder().callTimeout(12, TimeUnit.SECONDS)
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), port)))
        val request = Request.Builder()
            .url(AppSettings(this).baseUrl + path)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("x-satrix-device-install-id", data.getString("device").orEmpty())
            .get()
            .build()
        try {
            engine.start()
            // The config must be loaded before the call, because the proxy port only accepts
            // connections once the engine's inbound is listening.
            engine.startOrReloadService(config.toString(), OverrideOptions())
            return builder.build().newCall(request).execute().use { response ->
                Bundle().apply {
                    putInt("status", response.code)
                    // The body is read inside use, before the response closes; a missing body
                    // becomes an empty string.
                    putString("body", response.body?.string().orEmpty())
                }
            }
        } finally {
            // Each close step is wrapped on its own, so a failure in closeService still lets close
            // run, and neither hides the request's result or exception.
            runCatching { engine.closeService() }
            runCatching { engine.close() }
        }
    }

    companion object {
        /**
         * A path must equal an entry or be an entry followed by a query: /api/mobile/account?x=1
         * passes, /api/mobile/accounts fails.
         */
        private val READ_PATHS = listOf(
            "/api/mobile/auth/session",
            "/api/mobile/account",
            "/api/mobile/vpn/routes",
            "/api/mobile/support/chat",
            "/api/mobile/admin/messages",
        )

        /** Only the app's own authenticated reads, with no path tricks. */
        fun allowedPath(path: String): Boolean =
            ".." !in path && "//" !in path &&
                READ_PATHS.any { path == it || path.startsWith("$it?") }
    }
}
