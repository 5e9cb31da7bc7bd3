/*
 * Subscribes to libbox status updates and keeps the latest download and upload totals as a
 * timestamped Snapshot. start connects a handler that reacts only to status messages and
 * disconnects, asking for status every five seconds. close stops updates and drops the client.
 * snapshot returns the stored value only while the monitor is open and the value is at most 15
 * seconds old.
 */
package com.calmeto.app.vpn

import android.os.SystemClock
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import java.util.UUID

class CoreTrafficMonitor {
    /**
     * Random per instance, so snapshots from different monitors can be told apart.
     */
    private val epoch = UUID.randomUUID().toString()
    @Volatile private var latest: Snapshot? = null
    @Volatile private var closed = false

    data class Snapshot(
        val epoch: String,
        val received: Long,
        val sent: Long,
        val atMs: Long,
    )

    private var client: CommandClient? = null

    fun start() {
        val handler =
            object : CommandClientHandler {
                override fun connected() {}

                override fun disconnected(message: String?) {
                    // A lost connection discards the last totals, so snapshot reports nothing
                    // rather than stale counters.
                    latest = null
                }

                override fun clearLogs() {}

                override fun writeLogs(messages: LogIterator?) {}
                override fun writeStatus(message: StatusMessage?) {
                    if (closed) return
                    // A message without traffic data or with negative totals clears latest instead
                    // of keeping an older value.
                    val status = message?.takeIf { it.trafficAvailable && it.downlinkTotal >= 0L && it.uplinkTotal >= 0L }
                    latest =
                        status?.let {
                            Snapshot(
                                epoch = epoch,
                                received = it.downlinkTotal,
                                sent = it.uplinkTotal,
                                atMs = SystemClock.elapsedRealtime(),
                            )
                        }
                }

                override fun writeGroups(groups: OutboundGroupIterator?) {}
                override fun writeOutbounds(groups: OutboundGroupItemIterator?) {}
                override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
                override fun updateClashMode(newMode: String?) {}
                override fun writeConnectionEvents(events: ConnectionEvents?) {}

                override fun setDefaultLogLevel(level: Int) {}
            }
        val options =
            CommandClientOptions().apply {
                addCommand(1)
                // Interval in nanoseconds (5 s)
                statusInterval = 5_000L * 1_000L * 1_000L
            }
        val commandClient = CommandClient(handler, options)
        client = commandClient
        try {
            commandClient.connect()
        } catch (_: Exception) {
            // A failed connect leaves the monitor closed, so snapshot returns null from then on.
            close()
        }
    }

    fun snapshot(): Snapshot? {
        if (closed) return null
        val value = latest ?: return null
        val age = SystemClock.elapsedRealtime() - value.atMs
        // Fifteen seconds allows three five-second update periods; a negative age is rejected as
        // well.
        return value.takeIf { age in 0L..15_000L }
    }

    fun close() {
        // Setting closed first makes writeStatus ignore messages that arrive during teardown.
        closed = true
        latest = null
        // Errors from disconnect are swallowed so close always finishes clearing the client.
        runCatching { client?.disconnect() }
        client = null
    }
}
