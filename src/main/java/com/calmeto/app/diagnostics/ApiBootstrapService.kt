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
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Bound by ApiBootstrapClient when the API cannot be read directly: performs one authenticated
 * GET of an allowed read path over the network the client names and answers {status, body}.
 */
class ApiBootstrapService : Service() {
    private val thread = HandlerThread("api-bootstrap").apply { start() }
    private val messenger = Messenger(Handler(thread.looper) { message ->
        val data = message.data
        val reply = Message.obtain(null, 1)
        reply.data = runCatching { read(data) }.onFailure { Log.w("ApiBootstrap", "read failed: $it") }.getOrElse { Bundle() }
        runCatching { message.replyTo?.send(reply) }
        true
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        thread.quitSafely()
        super.onDestroy()
    }

    private fun read(data: Bundle): Bundle {
        val path = data.getString("path").orEmpty()
        val token = data.getString("token").orEmpty()
        if (!allowedPath(path) || token.isBlank()) return Bundle()
        val builder = OkHttpClient.Builder().callTimeout(12, TimeUnit.SECONDS)
        // Handle 0 is NETID_UNSET: no particular network, so the default one.
        data.getLong("network").takeIf { it != 0L }?.let { builder.socketFactory(Network.fromNetworkHandle(it).socketFactory) }
        val request = Request.Builder()
            .url(AppSettings(this).baseUrl + path)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("x-satrix-device-install-id", data.getString("device").orEmpty())
            .get()
            .build()
        return builder.build().newCall(request).execute().use { response ->
            Bundle().apply {
                putInt("status", response.code)
                putString("body", response.body?.string().orEmpty())
            }
        }
    }

    companion object {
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
