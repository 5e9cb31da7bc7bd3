/*
 * Builds telemetry events describing the device, route and transport, queues them in AppSettings
 * and delivers them to SatrixApi in batches. Callers either pass an event from event to record,
 * which queues and then flushes, or call enqueue and flush separately. Flushing is serialized by a
 * mutex and throttled by a last-attempt time, both held in the companion object and so shared by
 * every instance. A batch is removed from the queue only after the server answers ok, so failed
 * sends stay queued for a later flush.
 */
package com.calmeto.app.telemetry

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.calmeto.app.BuildConfig
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.detectCarrierLabel
import com.calmeto.app.location.hasCoverageLocationPermission
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TelemetryReporter(
    private val context: Context,
    private val settings: AppSettings = AppSettings(context),
    private val api: SatrixApi = SatrixApi(settings, context)
) {
    fun event(
        eventType: String,
        networkKind: String? = null,
        routeId: String? = null,
        routeRegion: String? = null,
        routeKind: String? = null,
        transportId: String? = null,
        selectionReason: String? = null,
        splitTunnelMode: String? = null,
        selectedAppCount: Int? = null,
        metrics: com.calmeto.app.data.MobileTelemetryMetrics? = null,
        errorCode: String? = null
    ): com.calmeto.app.data.MobileTelemetryEvent {
        return com.calmeto.app.data.MobileTelemetryEvent(
            clientEventId = UUID.randomUUID().toString(),
            eventType = eventType,
            deviceInstallId = settings.deviceInstallId,
            appVersion = BuildConfig.VERSION_NAME,
            androidSdk = Build.VERSION.SDK_INT,
            deviceModelHash = deviceModelHash(),
            networkKind = networkKind,
            carrierHash = detectCarrierLabel(context),
            routeId = routeId,
            routeRegion = routeRegion,
            routeKind = routeKind,
            coreId = if (transportId == "awg31") "awg31" else "sing-box",
            transportId = transportId,
            selectionReason = selectionReason,
            splitTunnelMode = splitTunnelMode,
            selectedAppCount = selectedAppCount,
            metrics = metrics,
            errorCode = errorCode?.take(160),
            createdAt = nowIso()
        )
    }

    suspend fun record(event: com.calmeto.app.data.MobileTelemetryEvent) {
        enqueue(event)
        flush()
    }

    fun enqueue(event: com.calmeto.app.data.MobileTelemetryEvent) {
        settings.enqueueTelemetry(event)
    }

    fun queueSize(): Int {
        return settings.telemetryQueueSize()
    }

    fun lastDeliveredAtMs(): Long {
        return settings.lastTelemetryDeliveredAtMs
    }

    suspend fun flush(force: Boolean = false) {
        FLUSH_MUTEX.withLock {
            // This runs before the throttle check, so even a throttled call drops
            // coverage-location telemetry when the setting is off or the permission is missing.
            if (!settings.coverageLocationEnabled || !hasCoverageLocationPermission(context)) {
                settings.clearCoverageLocationTelemetry()
            }
            val now = SystemClock.elapsedRealtime()
            if (!force && now - lastFlushAttemptAtMs < MIN_FLUSH_INTERVAL_MS) return
            // A null batch returns here before the attempt time is updated, so it does not start a
            // new 30-second wait.
            val batch = settings.peekTelemetryDelivery(limit = MAX_BATCH_SIZE) ?: return
            // This is set before the network call, so a failed attempt still blocks non-forced
            // flushes for MIN_FLUSH_INTERVAL_MS.
            lastFlushAttemptAtMs = now
            // Exceptions from the request are swallowed, and the batch stays queued.
            runCatching {
                api.telemetry(batch.events, sessionToken = batch.sessionToken)
            }.onSuccess { response ->
                if (response.ok && settings.removeTelemetryBatch(batch)) {
                    settings.lastTelemetryDeliveredAtMs = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * The 64 hex characters of the digest are cut to 24, which keeps the first 12 bytes.
     */
    private fun deviceModelHash(): String = sha256("${Build.MANUFACTURER}:${Build.MODEL}:${Build.DEVICE}").take(24)

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Masking with 0xff keeps negative bytes as two digits, so byte -1 becomes "ff".
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun nowIso(): String {
        // A fresh formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    private companion object {
        val FLUSH_MUTEX = Mutex()
        const val MIN_FLUSH_INTERVAL_MS = 30_000L
        var lastFlushAttemptAtMs = 0L
        const val MAX_BATCH_SIZE = 20
    }
}
