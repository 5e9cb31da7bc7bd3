/*
 * Runs the VPN entirely from intent actions: each start, stop or pause bumps the shared
 * operationGeneration, and coroutines launched for older operations compare against it and stop
 * acting. start posts a foreground notification, starts the engine under vpnOperationMutex, and on
 * success opens a new connection session and launches heartbeat, health-monitor and
 * scheduled-check loops under one job. stop cancels those loops, stops the engine, closes the
 * share and the session, and stops the service. Each state change goes through publishState into
 * VpnStateStore and AppSettings, and session events are queued in settings and handed to
 * ConnectionSessionDeliveryScheduler.
 */
package com.calmeto.app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import androidx.core.app.NotificationCompat
import com.calmeto.app.BuildConfig
import com.calmeto.app.PlatformApiCalls
import com.calmeto.app.R
import com.calmeto.app.data.ApiHttpException
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.ConnectionSessionDeliveryScheduler
import com.calmeto.app.data.ConnectionSessionEventBody
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.telemetry.TelemetryReporter
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The VPN: starts the engine for the config it is handed, runs in the foreground while
 * connected, keeps the session alive (heartbeat, health monitor, scheduled check), publishes its
 * state through VpnStateStore and reports connection sessions.
 */
class SatrixVpnService : VpnService() {
    /**
     * These are created on first use, after the service has its Context.
     */
    internal val settings by lazy { AppSettings(this) }
    internal val api by lazy { SatrixApi(settings, this) }
    internal val engine by lazy { VpnEngineController(this) }
    private val telemetry by lazy { TelemetryReporter(this, settings, api) }
    /**
     * SupervisorJob keeps one failed child from cancelling the others; the whole scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The share's callback restarts the VPN from the last stored config, if any, with the current
     * route title.
     */
    private val share by lazy { RootlessVpnShare(this) { settings.lastVpnConfig?.let { start(it, routeTitle) } } }
    /**
     * Parent job of the current connection's three loops; cancelling it stops them together.
     */
    @Volatile private var loops: Job? = null
    @Volatile private var routeTitle: String? = null
    /**
     * Set when a connection succeeds and cleared by endConnectionSession; while it is null,
     * sendConnectionSessionEvent sends nothing.
     */
    @Volatile private var sessionId: String? = null
    /**
     * Per-session event counter, reset to 0 on each new session, so the first event gets 1.
     */
    private val sequence = AtomicInteger()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Route metadata is stored before start, so telemetry and session events for this
                // connection read it from settings.
                settings.lastVpnRouteId = intent.getStringExtra(EXTRA_ROUTE_ID)
                settings.lastVpnRouteRegion = intent.getStringExtra(EXTRA_REGION)
                settings.lastVpnRouteKind = intent.getStringExtra(EXTRA_KIND)
                settings.lastVpnTransportId = intent.getStringExtra(EXTRA_TRANSPORT_ID)
                start(intent.getStringExtra(EXTRA_CONFIG).orEmpty(), intent.getStringExtra(EXTRA_TITLE))
            }
            ACTION_STOP -> stop("user_stop")
            ACTION_PAUSE -> {
                // Pause takes a new generation itself, so a start still in flight stands down, and
                // cancels the loops before pausing.
                val generation = operationGeneration.incrementAndGet()
                loops?.cancel()
                scope.launch { pauseVpnSession(generation, routeTitle) }
            }
            // Resume reuses the last config; the title falls back to the stored one when this
            // instance has none.
            ACTION_RESUME -> settings.lastVpnConfig?.let { start(it, routeTitle ?: settings.lastVpnRouteTitle) }
            ACTION_VALIDATION_FAILED -> stop(intent.getStringExtra(EXTRA_REASON) ?: "validation_failed")
            ACTION_SHARE_START -> share.start()
            ACTION_SHARE_STOP -> {
                // As when Android stops the hotspot, the VPN restarts without the share's proxy.
                val sharing = RootlessShareStatus.state.value.proxyAddress != null
                share.stop()
                if (sharing) settings.lastVpnConfig?.let { start(it, routeTitle) }
            }
            // Started by the system (always-on VPN): the last config, if there is one.
            else -> settings.lastVpnConfig?.let { start(it, settings.lastVpnRouteTitle) } ?: stopSelf()
        }
        // With START_NOT_STICKY, Android does not recreate the service after its process is
        // killed; the else branch covers system starts.
        return START_NOT_STICKY
    }

    /**
     * Starts or restarts with config: it publishes CONNECTING and goes foreground at once, then
     * starts the engine in the background.
     */
    private fun start(config: String, title: String?) {
        val generation = operationGeneration.incrementAndGet()
        routeTitle = title
        loops?.cancel()
        publishState(VpnStateStore.CONNECTING, null, title)
        // startForeground runs before any engine work, because a service started in the foreground
        // must post its notification promptly.
        startForeground(NOTIFICATION_ID, notification(title ?: "CALMETO", "Подключаемся…", VpnStateStore.CONNECTING))
        scope.launch {
            // stillWanted turns false as soon as a later start, stop or pause bumps the
            // generation; engine.start receives it as well.
            val stillWanted = { generation == operationGeneration.get() }
            // The mutex serialises engine starts with any other operation holding it, so those
            // never overlap.
            val result = vpnOperationMutex.withLock { engine.start(share.inject(config), stillWanted) }
            // A superseded start publishes neither success nor failure, leaving the state to the
            // newer operation.
            if (!stillWanted()) return@launch
            result.onSuccess {
                // A reconnect ends the session still open before the new one starts.
                if (sessionId != null) endConnectionSession("reconnect")
                // Each successful start gets a fresh random session id and resets the sequence, so
                // the connected event is number 1.
                sessionId = UUID.randomUUID().toString()
                sequence.set(0)
                sendConnectionSessionEvent("connected")
                publishState(VpnStateStore.CONNECTED, null, title)
                share.connected()
                // The notification is posted again to switch its text to the connected one.
                startForeground(NOTIFICATION_ID, notification(title ?: "CALMETO", "Подключено", VpnStateStore.CONNECTED))
                updateTile()
                recordTelemetry("mobile_vpn_connected")
                // The three loops are children of loops, so loops.cancel in start, stop or pause
                // ends all of them.
                loops = launch {
                    launch { heartbeatLoop() }
                    // The health monitor receives this connection's generation.
                    launch { healthMonitorLoop(generation) }
                    launch {
                        while (true) {
                            // SCHEDULED_CHECK_MS is 5 × 60 000 = 300 000 ms, so the first check
                            // runs five minutes after connecting; in this loop a false result only
                            // adds telemetry.
                            delay(SCHEDULED_CHECK_MS)
                            if (!scheduledNetworkCheck()) recordTelemetry("mobile_vpn_scheduled_check_failed")
                        }
                    }
                }
            }.onFailure { error ->
                publishState(VpnStateStore.DISCONNECTED, error.message, title)
                recordTelemetry("mobile_vpn_start_failed")
                PlatformApiCalls.stopForeground(this@SatrixVpnService, STOP_FOREGROUND_REMOVE)
                updateTile()
                stopSelf()
            }
        }
    }

    private fun stop(reason: String) {
        // Taking a new generation first makes a start still in progress drop its result.
        val generation = operationGeneration.incrementAndGet()
        loops?.cancel()
        scope.launch {
            // The engine stops, then the share, then the session, all before the state is
            // published, so the disconnected event is queued before DISCONNECTED appears.
            stopEngineIfCurrent(generation)
            share.stop()
            endConnectionSession(reason)
            // user_stop is published without a reason; any other reason, such as vpn_revoked, goes
            // out with the disconnected state.
            publishState(VpnStateStore.DISCONNECTED, reason.takeUnless { it == "user_stop" }, routeTitle)
            PlatformApiCalls.stopForeground(this@SatrixVpnService, STOP_FOREGROUND_REMOVE)
            updateTile()
            stopSelf()
        }
    }

    /**
     * Publishes to the in-memory store and mirrors the same values into settings, which the resume
     * and system-start paths read back.
     */
    internal fun publishState(state: String, reason: String?, title: String?) {
        VpnStateStore.update(state, reason, title)
        settings.lastVpnState = state
        settings.lastVpnReason = reason
        settings.lastVpnRouteTitle = title
    }

    /**
     * The event is launched on the IO scope and runCatching drops any error, so recording
     * telemetry does not block or fail a VPN operation.
     */
    internal fun recordTelemetry(event: String) {
        scope.launch {
            runCatching {
                telemetry.record(
                    telemetry.event(
                        event,
                        networkKind = detectNetworkKind(),
                        routeId = settings.lastVpnRouteId,
                        routeRegion = settings.lastVpnRouteRegion,
                        routeKind = settings.lastVpnRouteKind,
                        transportId = settings.lastVpnTransportId,
                    ),
                )
            }
        }
    }

    /**
     * Does nothing without an open session. With no traffic snapshot, trafficAvailable is false
     * and the byte fields stay null; the event is stored in settings first and delivery is
     * scheduled separately.
     */
    internal fun sendConnectionSessionEvent(event: String, reason: String? = null) {
        val id = sessionId ?: return
        val traffic = engine.trafficSnapshot()
        settings.enqueueConnectionSessionEvent(
            ConnectionSessionEventBody(
                event = event,
                sessionId = id,
                installationId = settings.deviceInstallId,
                platform = "android",
                appVersion = BuildConfig.VERSION_NAME,
                routeId = settings.lastVpnRouteId,
                protocol = settings.lastVpnTransportId,
                networkType = detectNetworkKind(),
                trafficAvailable = traffic != null,
                counterEpoch = traffic?.epoch,
                bytesReceived = traffic?.received,
                bytesSent = traffic?.sent,
                disconnectReason = reason,
                sequence = sequence.incrementAndGet(),
                occurredAt = Instant.now().toString(),
            ),
        )
        ConnectionSessionDeliveryScheduler.enqueue(this)
    }

    internal fun endConnectionSession(reason: String) {
        // The disconnected event is sent before sessionId is cleared, because sending needs the
        // id; a second call then sends nothing.
        sendConnectionSessionEvent("disconnected", reason)
        sessionId = null
    }

    /** False, after stopping the VPN, once the session is gone or the server refuses it. */
    internal suspend fun checkSessionAuthorization(generation: Int, verifyWithServer: Boolean): Boolean {
        val token = settings.sessionToken
        // The session counts as refused when no token is stored, or, with verifyWithServer, when
        // api.session fails with HTTP 401 or 403; a success or any other error counts as allowed.
        val refused = token == null || verifyWithServer &&
            (runCatching { api.session(token) }.exceptionOrNull() as? ApiHttpException)?.statusCode in setOf(401, 403)
        // stop runs only if this check is still current, and the result is false once a newer
        // operation has started, even when the server accepted.
        if (refused && generation == operationGeneration.get()) stop("session_revoked")
        return !refused && generation == operationGeneration.get()
    }

    /**
     * Takes the first non-VPN network in Android's list, which may not be the default; a network
     * with both wifi and cellular reports wifi.
     */
    internal fun detectNetworkKind(): String? {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return null
        val capabilities = manager.allNetworks.mapNotNull { manager.getNetworkCapabilities(it) }
            .firstOrNull { !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) } ?: return null
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            else -> "other"
        }
    }

    /**
     * True when at least one site probed through the VPN answers; false when none do or the list
     * is empty.
     */
    internal suspend fun validateInternet(): Boolean =
        InternetProbe(this, settings.baseUrl).probeVpnSites().any { it.reachable }

    /**
     * Restarts with the stored config, or stops with reconnect_unavailable when none is stored.
     */
    internal fun reconnectInBackground() {
        recordTelemetry("mobile_vpn_reconnect")
        settings.lastVpnConfig?.let { start(it, routeTitle) } ?: stop("reconnect_unavailable")
    }

    internal fun notification(title: String, text: String, state: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created once, on first use, with low importance so the ongoing
        // notification makes no sound.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                PlatformApiCalls.createNotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // In the paused state the first action reads Продолжить and sends ACTION_RESUME; otherwise
        // it reads Пауза and sends ACTION_PAUSE.
        val paused = state == VpnStateStore.PAUSED
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_satrix)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(packageManager.getLaunchIntentForPackage(packageName)?.let {
                // Tapping opens the app's launch activity; with no launch intent the notification
                // has no tap action.
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
            })
            .addAction(
                if (paused) R.drawable.ic_action_resume else R.drawable.ic_action_pause,
                if (paused) "Продолжить" else "Пауза",
                actionIntent(if (paused) ACTION_RESUME else ACTION_PAUSE),
            )
            .addAction(R.drawable.ic_action_stop, "Отключить", actionIntent(ACTION_STOP))
            .build()
    }

    /**
     * Each action's hashCode is the request code, giving each notification button its own
     * PendingIntent aimed at this service.
     */
    private fun actionIntent(action: String): PendingIntent =
        PendingIntent.getService(this, action.hashCode(), Intent(this, SatrixVpnService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE)

    internal fun updateTile() {
        // Asks the quick-settings tile to refresh so it shows the new state.
        PlatformApiCalls.requestListeningState(this, ComponentName(this, SatrixVpnTileService::class.java))
    }

    /**
     * Android calls this when the VPN permission is taken away, for example by another VPN app.
     */
    override fun onRevoke() {
        stop("vpn_revoked")
    }

    override fun onCreate() {
        super.onCreate()
        // current lets engineRunning reach this instance from static code; onDestroy clears it
        // only if no newer instance has replaced it.
        current = this
    }

    override fun onDestroy() {
        if (current === this) current = null
        share.close()
        // Cancelling the scope ends any stop, telemetry or loop coroutine still running.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        @Volatile private var current: SatrixVpnService? = null

        /** Whether this process's VPN engine, sing-box or AWG, is running. */
        fun engineRunning(): Boolean = current?.engine?.isRunning == true

        private const val ACTION_START = "com.calmeto.app.vpn.START"
        const val ACTION_STOP = "com.calmeto.app.vpn.STOP"
        private const val ACTION_PAUSE = "com.calmeto.app.vpn.PAUSE"
        private const val ACTION_RESUME = "com.calmeto.app.vpn.RESUME"
        private const val ACTION_VALIDATION_FAILED = "com.calmeto.app.vpn.VALIDATION_FAILED"
        private const val ACTION_SHARE_START = "com.calmeto.app.vpn.SHARE_START"
        const val ACTION_SHARE_STOP = "com.calmeto.app.vpn.SHARE_STOP"
        private const val EXTRA_CONFIG = "config"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_ROUTE_ID = "route_id"
        private const val EXTRA_REGION = "region"
        private const val EXTRA_KIND = "kind"
        private const val EXTRA_TRANSPORT_ID = "transport_id"
        private const val EXTRA_REASON = "reason"
        private const val CHANNEL_ID = "vpn"
        internal const val NOTIFICATION_ID = 4101
        private const val SCHEDULED_CHECK_MS = 5 * 60_000L

        /** Bumped by every start, stop and pause: work of an older operation sees it and stands down. */
        val operationGeneration = AtomicInteger()
        /**
         * Lives in the companion object, so it is shared across service instances; start holds it
         * around engine.start.
         */
        val vpnOperationMutex = Mutex()

        /**
         * Builds the ACTION_START intent; onStartCommand stores the route fields in settings and
         * then starts with the config.
         */
        fun startIntent(
            context: Context,
            config: String,
            title: String?,
            routeId: String?,
            region: String?,
            kind: String?,
            transportId: String?,
        ): Intent = Intent(context, SatrixVpnService::class.java).setAction(ACTION_START)
            .putExtra(EXTRA_CONFIG, config)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_ROUTE_ID, routeId)
            .putExtra(EXTRA_REGION, region)
            .putExtra(EXTRA_KIND, kind)
            .putExtra(EXTRA_TRANSPORT_ID, transportId)

        fun stopIntent(context: Context): Intent =
            Intent(context, SatrixVpnService::class.java).setAction(ACTION_STOP)

        /**
         * The reason extra becomes the stop reason; without it the stop uses validation_failed.
         */
        fun validationFailedIntent(context: Context, reason: String): Intent =
            Intent(context, SatrixVpnService::class.java).setAction(ACTION_VALIDATION_FAILED).putExtra(EXTRA_REASON, reason)
    }
}
