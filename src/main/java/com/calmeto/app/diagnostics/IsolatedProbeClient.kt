package com.calmeto.app.diagnostics

import android.content.Context
import android.net.Network
import android.os.Bundle
import android.os.SystemClock
import com.calmeto.app.data.ResearchTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Runs one research measurement on the given underlying network, outside the VPN and without the
 * session: an unauthenticated HTTPS GET of the API origin. The bundle carries the fields of
 * ResearchMeasurementBody; null when the network gives no answer at all.
 */
internal class IsolatedProbeClient(private val context: Context) {
    suspend fun run(task: ResearchTask, network: Network, baseUrl: String): Bundle? = runInterruptible(Dispatchers.IO) {
        val client = OkHttpClient.Builder()
            .socketFactory(network.socketFactory)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
        val started = SystemClock.elapsedRealtime()
        runCatching {
            client.newCall(Request.Builder().url("$baseUrl/").get().build()).execute().use { response ->
                val bytes = response.body?.bytes()?.size?.toLong() ?: 0L
                val elapsedMs = SystemClock.elapsedRealtime() - started
                Bundle().apply {
                    putString("taskId", task.id)
                    putInt("code", response.code)
                    putBoolean("handshake", response.handshake != null)
                    putBoolean("authenticated", false)
                    putBoolean("tcp", true)
                    putString("udp", "not_measured")
                    putLong("bytes", bytes)
                    putLong("elapsedMs", elapsedMs)
                    putLong("latencyMs", response.receivedResponseAtMillis - response.sentRequestAtMillis)
                }
            }
        }.getOrNull()
    }
}
