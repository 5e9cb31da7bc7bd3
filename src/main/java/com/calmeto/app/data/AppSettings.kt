/*
 * Keeps app settings, cached account and route data, VPN runtime details and two outbound event
 * queues in one private SharedPreferences file. Simple settings are plain getters and setters,
 * while the session token goes through SessionTokenStore. Each queue is tagged with an owner
 * fingerprint taken from the token that filled it. Delivery takes two calls: a peek method returns
 * an AuthenticatedQueueBatch that carries the token and owner, and the matching remove method
 * drops those events only if SessionQueueOwnership still accepts that pair. The queue methods,
 * token changes and session clearing run under one lock that every instance shares.
 */
package com.calmeto.app.data

import android.content.Context
import android.content.SharedPreferences
import com.calmeto.app.vpn.verifiedMobileVariants
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Every instance opens the same preferences file and uses the companion lock, so several instances
 * in one process still take turns on the queues and the token.
 */
class AppSettings(context: Context) {
    private val preferences = context.getSharedPreferences("calmeto_app", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored JSON that has extra fields still decode into the current
     * classes instead of falling back to null or empty.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The token store is built over the same preferences file, paired with
     * AndroidKeystoreSessionTokenCipher, so every token read and write in this class goes through
     * it rather than through plain keys.
     */
    private val sessionTokenStore = SessionTokenStore(
        values = SharedPreferencesSessionTokenValues(preferences),
        cipher = AndroidKeystoreSessionTokenCipher(),
    )

    /**
     * Runs on every construction but writes only when at least one legacy key is still present, so
     * a normal start opens no editor.
     */
    init {
        // Drop preferences left behind by older telemetry and location features.
        val legacyKeys = listOf(
            KEY_TELEMETRY_ENABLED,
            LEGACY_KEY_LOCATION_PERMISSION_PROMPTED,
            LEGACY_KEY_LAST_LOCATION_TELEMETRY_AT_MS,
            LEGACY_KEY_LAST_LOCATION_TELEMETRY_POINT,
        ).filter(preferences::contains)
        if (legacyKeys.isNotEmpty()) {
            preferences.edit().apply {
                legacyKeys.forEach { remove(it) }
                apply()
            }
        }
    }

    var baseUrl: String
        get() {
            // The stored value is passed through ApiOriginPolicy on every read, and a changed
            // result is written back, so a stored value that needs normalizing is rewritten once
            // and then read as already normalized.
            val value = preferences.getString(KEY_BASE_URL, "https://app.example")
            val normalized = ApiOriginPolicy.normalizeOrDefault(value, false)
            if (value != normalized) preferences.edit().putString(KEY_BASE_URL, normalized).apply()
            return normalized
        }
        set(value) = preferences.edit().putString(KEY_BASE_URL, ApiOriginPolicy.normalizeOrDefault(value, false)).apply()

    /**
     * Stored as strings per user id, and entries that don't parse or are zero or negative are
     * dropped on read. For example, the stored set {"5", "x", "-1"} reads back as {5}.
     */
    fun dismissedAdminNoticeIds(userId: Long): Set<Long> =
        preferences.getStringSet(KEY_DISMISSED_ADMIN_NOTICES_PREFIX + userId, emptySet())
            ?.mapNotNull(String::toLongOrNull)
            ?.filter { it > 0L }
            ?.toSet()
            .orEmpty()

    /**
     * Zero or negative ids are ignored. After sorting ascending, takeLast keeps the 128 largest
     * ids. With ids 1..128 stored, dismissing 200 leaves 2..128 plus 200.
     */
    fun dismissAdminNotice(userId: Long, messageId: Long) {
        if (userId <= 0L || messageId <= 0L) return
        val next = (dismissedAdminNoticeIds(userId) + messageId)
            .sorted()
            .takeLast(MAX_DISMISSED_ADMIN_NOTICES)
            .map(Long::toString)
            .toSet()
        preferences.edit().putStringSet(KEY_DISMISSED_ADMIN_NOTICES_PREFIX + userId, next).apply()
    }

    var researchConsentVersion: Int
        get() = preferences.getInt("network_research_consent", 0)
        set(value) {
            preferences.edit()
                .putInt("network_research_consent", if (value == 1) 1 else 0)
                .commit()
        }

    var researchLastAttemptMs: Long
        get() = preferences.getLong("network_research_last_attempt", 0)
        set(value) {
            preferences.edit().putLong("network_research_last_attempt", value).commit()
        }

    var coverageLocationPromptSeen: Boolean
        get() = preferences.getBoolean(KEY_COVERAGE_LOCATION_PROMPT_SEEN, false)
        set(value) = preferences.edit().putBoolean(KEY_COVERAGE_LOCATION_PROMPT_SEEN, value).apply()

    var coverageLocationEnabled: Boolean
        get() = preferences.getBoolean(KEY_COVERAGE_LOCATION_ENABLED, false)
        set(value) = synchronized(PREFERENCES_LOCK) {
            preferences.edit().putBoolean(KEY_COVERAGE_LOCATION_ENABLED, value).commit()
            // clearCoverageLocationTelemetry takes the same lock again. JVM monitors are
            // reentrant, so this nested call does not block.
            if (!value) clearCoverageLocationTelemetry()
        }

    /**
     * Without a stored owner there is no fingerprint to rewrite the queue under, so it returns
     * without reading. It keeps the existing owner rather than deriving one from the current
     * token.
     */
    fun clearCoverageLocationTelemetry(): Unit = synchronized(PREFERENCES_LOCK) {
        val retainedSessionOwner = preferences.getString(KEY_TELEMETRY_QUEUE_OWNER, null) ?: return
        val queue = readTelemetryQueue()
        // Coverage samples are dropped and coarse location is stripped from everything else.
        val sanitized = queue
            .filterNot { it.eventType == "mobile_coverage_sample" }
            .map { event ->
                val metrics = event.metrics
                // Events with neither coordinate pass through unchanged, so a queue with no
                // location data compares equal afterwards and is not rewritten.
                if (metrics?.coarseLocationLat == null && metrics?.coarseLocationLon == null) {
                    event
                } else {
                    event.copy(
                        metrics = metrics.copy(coarseLocationLat = null, coarseLocationLon = null),
                    )
                }
            }
        if (sanitized != queue) {
            persistTelemetryQueue(sanitized, retainedSessionOwner)
        }
    }

    var sessionToken: String?
        get() = sessionTokenStore.read()
        set(value) {
            updateSessionToken(value)
        }

    /**
     * Returns false, with nothing stored, for a non-blank value over 512 characters. Null or blank
     * input becomes null and is handled as a sign-out. For example, "  abc " is stored as "abc",
     * while "   " clears the token.
     */
    fun updateSessionToken(value: String?): Boolean = synchronized(PREFERENCES_LOCK) {
        val normalized = value?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= MAX_SESSION_TOKEN_LENGTH }
        if (value != null && value.trim().isNotEmpty() && normalized == null) return@synchronized false
        val state = sessionTokenStore.readState()
        // The transition is decided from the stored state before writing. RETRY_LATER and a failed
        // write both return false without touching the queues.
        val transition = SessionQueueOwnership.transition(state, normalized)
        if (transition == SessionQueueTransition.RETRY_LATER || !sessionTokenStore.write(normalized)) {
            return@synchronized false
        }
        // Queues are cleared only after the new token was written, so a failed write never drops
        // queued events.
        if (transition == SessionQueueTransition.CLEAR_AFTER_WRITE) {
            clearAuthenticatedQueues()
        }
        true
    }

    var cachedUser: MobileUser?
        get() = preferences.getString(KEY_CACHED_USER, null)?.let {
            // Malformed or incompatible JSON yields null instead of throwing.
            runCatching { json.decodeFromString(MobileUser.serializer(), it) }.getOrNull()
        }
        set(value) {
            preferences.edit().apply {
                if (value == null) remove(KEY_CACHED_USER)
                else putString(KEY_CACHED_USER, json.encodeToString(MobileUser.serializer(), value))
                apply()
            }
        }

    var cachedRoutes: List<VpnRoute>
        get() = preferences.getString(KEY_CACHED_ROUTES, null)?.let {
            runCatching {
                // Decoded routes are passed through verifiedMobileVariants before being returned.
                // Any decoding or filtering failure gives an empty list.
                verifiedMobileVariants(json.decodeFromString(ListSerializer(VpnRoute.serializer()), it))
            }.getOrDefault(emptyList())
        }.orEmpty()
        set(value) {
            preferences.edit().apply {
                // An empty list removes the key rather than storing "[]", so reads of both cases
                // return empty.
                if (value.isEmpty()) remove(KEY_CACHED_ROUTES)
                else putString(
                    KEY_CACHED_ROUTES,
                    json.encodeToString(ListSerializer(VpnRoute.serializer()), value),
                )
                apply()
            }
        }

    var selectedRouteId: String?
        get() = preferences.getString(KEY_SELECTED_ROUTE_ID, null)
        set(value) = preferences.edit().putString(KEY_SELECTED_ROUTE_ID, value?.takeIf { it.isNotBlank() }).apply()

    var autoMobileRouteEnabled: Boolean
        get() = preferences.getBoolean(KEY_AUTO_MOBILE_ROUTE, true)
        set(value) = preferences.edit().putBoolean(KEY_AUTO_MOBILE_ROUTE, value).apply()

    var appearance: AppAppearance
        get() = AppAppearance.fromStorage(preferences.getString(KEY_APPEARANCE, null))
        set(value) = preferences.edit().putString(KEY_APPEARANCE, value.storageValue).apply()

    val deviceInstallId: String
        get() = synchronized(PREFERENCES_LOCK) {
            val existing = preferences.getString(KEY_DEVICE_INSTALL_ID, null)
            if (!existing.isNullOrBlank()) return@synchronized existing
            val generated = UUID.randomUUID().toString()
            preferences.edit().putString(KEY_DEVICE_INSTALL_ID, generated).apply()
            generated
        }

    var splitTunnelMode: SplitTunnelMode
        get() = runCatching {
            SplitTunnelMode.valueOf(preferences.getString(KEY_SPLIT_TUNNEL_MODE, SplitTunnelMode.All.name) ?: SplitTunnelMode.All.name)
        }.getOrDefault(SplitTunnelMode.All)
        set(value) = preferences.edit().putString(KEY_SPLIT_TUNNEL_MODE, value.name).apply()

    /**
     * Names are trimmed and blanks dropped on write. Blanks are filtered on read too, so older
     * stored sets cannot yield an empty package name.
     */
    var splitTunnelPackages: Set<String>
        get() = preferences.getStringSet(KEY_SPLIT_TUNNEL_PACKAGES, emptySet()).orEmpty().filter { it.isNotBlank() }.toSet()
        set(value) = preferences.edit().putStringSet(KEY_SPLIT_TUNNEL_PACKAGES, value.map { it.trim() }.filter { it.isNotBlank() }.toSet()).apply()

    /**
     * Like the other lastVpn fields below, a blank value is stored as null, which removes the key,
     * so readers see null rather than an empty string.
     */
    var lastVpnConfig: String?
        get() = preferences.getString(KEY_LAST_VPN_CONFIG, null)
        set(value) = preferences.edit().putString(KEY_LAST_VPN_CONFIG, value?.takeIf { it.isNotBlank() }).apply()

    var lastVpnRouteTitle: String?
        get() = preferences.getString(KEY_LAST_VPN_ROUTE_TITLE, null)
        set(value) = preferences.edit().putString(KEY_LAST_VPN_ROUTE_TITLE, value?.takeIf { it.isNotBlank() }).apply()

    var lastVpnRouteId: String?
        get() = preferences.getString(KEY_LAST_VPN_ROUTE_ID, null)
        set(value) = preferences.edit().putString(KEY_LAST_VPN_ROUTE_ID, value?.takeIf { it.isNotBlank() }).apply()

    var lastVpnRouteRegion: String?
        get() = preferences.getString(KEY_LAST_VPN_ROUTE_REGION, null)
        set(value) = preferences.edit().putString(KEY_LAST_VPN_ROUTE_REGION, value?.takeIf { it.isNotBlank() }).apply()

    var lastVpnRouteKind: String?
        get() = preferences.getString(KEY_LAST_VPN_ROUTE_KIND, null)
        set(value) = preferences.edit().putString(KEY_LAST_VPN_ROUTE_KIND, value?.takeIf { it.isNotBlank() }).apply()

    var lastVpnTransportId: String?
        get() = preferences.getString(KEY_LAST_VPN_TRANSPORT_ID, null)
        set(value) = preferences.edit().putString(KEY_LAST_VPN_TRANSPORT_ID, value?.takeIf { it.isNotBlank() }).apply()

    var lastVpnState: String?
        get() = preferences.getString(KEY_LAST_VPN_STATE, null)
        set(value) = preferences.edit().putString(KEY_LAST_VPN_STATE, value?.takeIf { it.isNotBlank() }).apply()

    var lastVpnReason: String?
        get() = preferences.getString(KEY_LAST_VPN_REASON, null)
        set(value) = preferences.edit().putString(KEY_LAST_VPN_REASON, value?.takeIf { it.isNotBlank() }).apply()

    /**
     * Returns false and queues nothing when no token is present. Otherwise the event goes into the
     * queue owned by the current token.
     */
    fun enqueueTelemetry(event: MobileTelemetryEvent): Boolean = synchronized(PREFERENCES_LOCK) {
        val sessionToken = (sessionTokenStore.readState() as? SessionTokenReadState.Present) ?: return@synchronized false
        enqueueTelemetryForSession(event, sessionToken.token)
    }

    internal fun enqueueTelemetry(
        event: MobileTelemetryEvent,
        sessionLease: SessionTokenLease,
    ): Boolean = synchronized(PREFERENCES_LOCK) {
        // The && chain stops at the first failed check, so an event is queued only when the lease
        // still matches the stored token.
        val current = sessionTokenStore.readState()
        current is SessionTokenReadState.Present &&
            sessionLease.isCurrent(current.token) &&
            enqueueTelemetryForSession(event, current.token)
    }

    /**
     * Callers must hold PREFERENCES_LOCK. When the stored owner belongs to another token, the old
     * events are discarded and the queue restarts with this event under the new owner.
     */
    private fun enqueueTelemetryForSession(
        event: MobileTelemetryEvent,
        sessionToken: String,
    ): Boolean {
        val owner = SessionQueueOwnership.fingerprint(sessionToken)
        val current = if (preferences.getString(KEY_TELEMETRY_QUEUE_OWNER, null) == owner) {
            readTelemetryQueue()
        } else {
            emptyList()
        }
        // takeLast keeps the newest 200. With 200 events queued, adding one drops the oldest.
        return persistTelemetryQueue((current + event).takeLast(MAX_TELEMETRY_QUEUE_SIZE), owner)
    }

    fun telemetryQueueSize(): Int = synchronized(PREFERENCES_LOCK) {
        val sessionToken = (sessionTokenStore.readState() as? SessionTokenReadState.Present)?.token
            ?: return@synchronized 0
        // Reports 0 when the queue belongs to another token, so callers never count events they
        // may not deliver.
        if (!SessionQueueOwnership.isOwnedBy(
                preferences.getString(KEY_TELEMETRY_QUEUE_OWNER, null),
                sessionToken,
            )
        ) {
            return@synchronized 0
        }
        readTelemetryQueue().size
    }

    /**
     * Reads without removing. The limit is clamped to 0..200, and a limit of 0 or an empty queue
     * returns null. The batch keeps the token and owner seen now, so removeTelemetryBatch can
     * check that nothing changed in between.
     */
    internal fun peekTelemetryDelivery(limit: Int): AuthenticatedQueueBatch<MobileTelemetryEvent>? = synchronized(PREFERENCES_LOCK) {
        val sessionToken = (sessionTokenStore.readState() as? SessionTokenReadState.Present)?.token ?: return@synchronized null
        val owner = preferences.getString(KEY_TELEMETRY_QUEUE_OWNER, null) ?: return@synchronized null
        if (!SessionQueueOwnership.isOwnedBy(owner, sessionToken)) return@synchronized null
        readTelemetryQueue()
            .take(limit.coerceIn(0, MAX_TELEMETRY_QUEUE_SIZE))
            .takeIf(List<MobileTelemetryEvent>::isNotEmpty)
            ?.let { AuthenticatedQueueBatch(it, sessionToken, owner) }
    }

    internal fun removeTelemetryBatch(
        batch: AuthenticatedQueueBatch<MobileTelemetryEvent>,
    ): Boolean = synchronized(PREFERENCES_LOCK) {
        // An empty batch counts as acknowledged without any token or owner check.
        if (batch.events.isEmpty()) return@synchronized true
        val sessionToken = (sessionTokenStore.readState() as? SessionTokenReadState.Present)?.token
            ?: return@synchronized false
        // canAcknowledge receives both the stored owner and current token and the pair recorded at
        // peek time. A false result leaves the queue as it is.
        if (!SessionQueueOwnership.canAcknowledge(
                preferences.getString(KEY_TELEMETRY_QUEUE_OWNER, null),
                sessionToken,
                batch.ownerFingerprint,
                batch.sessionToken,
            )
        ) return@synchronized false
        val current = readTelemetryQueue()
        // Fast path when the queue still starts with the batch. Otherwise every queued event equal
        // to any batch event is removed. For example, batch [a, b] against queue [b, c], where a
        // was trimmed since the peek, leaves [c].
        val remaining = if (current.take(batch.events.size) == batch.events) {
            current.drop(batch.events.size)
        } else {
            current.filterNot { queued -> batch.events.any { it == queued } }
        }
        // The batch owner is written back, so the queue keeps the owner it was peeked under.
        persistTelemetryQueue(remaining, batch.ownerFingerprint)
    }

    /**
     * No size cap is applied here; persistConnectionSessionQueue compacts and trims the combined
     * list.
     */
    fun enqueueConnectionSessionEvent(event: ConnectionSessionEventBody): Boolean = synchronized(PREFERENCES_LOCK) {
        val sessionToken = (sessionTokenStore.readState() as? SessionTokenReadState.Present)?.token ?: return@synchronized false
        val owner = SessionQueueOwnership.fingerprint(sessionToken)
        val current = if (preferences.getString(KEY_CONNECTION_SESSION_QUEUE_OWNER, null) == owner) {
            readConnectionSessionQueue()
        } else {
            emptyList()
        }
        persistConnectionSessionQueue(current + event, owner)
    }

    /**
     * Same contract as peekTelemetryDelivery, but the limit is clamped to 0..20 per batch, not to
     * the 200-event queue cap.
     */
    internal fun peekConnectionSessionDelivery(
        limit: Int,
    ): AuthenticatedQueueBatch<ConnectionSessionEventBody>? = synchronized(PREFERENCES_LOCK) {
        val sessionToken = (sessionTokenStore.readState() as? SessionTokenReadState.Present)?.token ?: return@synchronized null
        val owner = preferences.getString(KEY_CONNECTION_SESSION_QUEUE_OWNER, null) ?: return@synchronized null
        if (!SessionQueueOwnership.isOwnedBy(owner, sessionToken)) return@synchronized null
        readConnectionSessionQueue()
            .take(limit.coerceIn(0, MAX_CONNECTION_SESSION_BATCH_SIZE))
            .takeIf(List<ConnectionSessionEventBody>::isNotEmpty)
            ?.let { AuthenticatedQueueBatch(it, sessionToken, owner) }
    }

    internal fun removeConnectionSessionBatch(
        batch: AuthenticatedQueueBatch<ConnectionSessionEventBody>,
    ): Boolean = synchronized(PREFERENCES_LOCK) {
        if (batch.events.isEmpty()) return@synchronized true
        val sessionToken = (sessionTokenStore.readState() as? SessionTokenReadState.Present)?.token
            ?: return@synchronized false
        if (!SessionQueueOwnership.canAcknowledge(
                preferences.getString(KEY_CONNECTION_SESSION_QUEUE_OWNER, null),
                sessionToken,
                batch.ownerFingerprint,
                batch.sessionToken,
            )
        ) return@synchronized false
        val current = readConnectionSessionQueue()
        val remaining = if (current.take(batch.events.size) == batch.events) {
            current.drop(batch.events.size)
        } else {
            // The fallback matches on the sessionId and sequence pair, not full equality, so an
            // acknowledged event is removed even if other fields differ from the peeked copy.
            val queuedKeys = batch.events.mapTo(HashSet()) { it.sessionId to it.sequence }
            current.filterNot { (it.sessionId to it.sequence) in queuedKeys }
        }
        persistConnectionSessionQueue(remaining, batch.ownerFingerprint)
    }

    fun connectionSessionQueueSize(): Int = synchronized(PREFERENCES_LOCK) {
        val sessionToken = (sessionTokenStore.readState() as? SessionTokenReadState.Present)?.token
            ?: return@synchronized 0
        if (!SessionQueueOwnership.isOwnedBy(
                preferences.getString(KEY_CONNECTION_SESSION_QUEUE_OWNER, null),
                sessionToken,
            )
        ) {
            return@synchronized 0
        }
        readConnectionSessionQueue().size
    }

    var lastTelemetryDeliveredAtMs: Long
        get() = preferences.getLong(KEY_LAST_TELEMETRY_DELIVERED_AT_MS, 0L)
        set(value) = preferences.edit().putLong(KEY_LAST_TELEMETRY_DELIVERED_AT_MS, value.coerceAtLeast(0L)).apply()

    var lastFullDiagnosticsAtMs: Long
        get() = preferences.getLong(KEY_LAST_FULL_DIAGNOSTICS_AT_MS, 0L)
        set(value) = preferences.edit().putLong(KEY_LAST_FULL_DIAGNOSTICS_AT_MS, value.coerceAtLeast(0L)).apply()

    /**
     * Writes only when the lease matches the stored token. It returns the commit result, so false
     * means either a stale lease or a failed write.
     */
    internal fun markFullDiagnosticsCompleted(
        sessionLease: SessionTokenLease,
        completedAtMs: Long,
    ): Boolean = synchronized(PREFERENCES_LOCK) {
        sessionTokenStore.readState().let { state ->
            state is SessionTokenReadState.Present &&
                sessionLease.isCurrent(state.token) &&
                preferences.edit()
                    .putLong(KEY_LAST_FULL_DIAGNOSTICS_AT_MS, completedAtMs.coerceAtLeast(0L))
                    .commit()
        }
    }

    var dismissedUpdateVersionCode: Int?
        get() = preferences.getInt(KEY_DISMISSED_UPDATE_VERSION_CODE, 0).takeIf { it > 0 }
        set(value) = if (value == null) {
            preferences.edit().remove(KEY_DISMISSED_UPDATE_VERSION_CODE).apply()
        } else {
            preferences.edit().putInt(KEY_DISMISSED_UPDATE_VERSION_CODE, value).apply()
        }

    var pendingUpdateReleaseId: Long?
        get() = preferences.getLong(KEY_PENDING_UPDATE_RELEASE_ID, 0L).takeIf { it > 0L }
        set(value) = if (value == null) {
            preferences.edit().remove(KEY_PENDING_UPDATE_RELEASE_ID).apply()
        } else {
            preferences.edit().putLong(KEY_PENDING_UPDATE_RELEASE_ID, value).apply()
        }

    var pendingUpdateVersionCode: Int?
        get() = preferences.getInt(KEY_PENDING_UPDATE_VERSION_CODE, 0).takeIf { it > 0 }
        set(value) = if (value == null) {
            preferences.edit().remove(KEY_PENDING_UPDATE_VERSION_CODE).apply()
        } else {
            preferences.edit().putInt(KEY_PENDING_UPDATE_VERSION_CODE, value).apply()
        }

    /**
     * Unlike dismissed notices, ids are not filtered by sign on read. On write only the 200
     * largest ids are kept.
     */
    var shownAdminMessageIds: Set<Long>
        get() = preferences.getStringSet(KEY_SHOWN_ADMIN_MESSAGE_IDS, emptySet()).orEmpty().mapNotNull(String::toLongOrNull).toSet()
        set(value) = preferences.edit().putStringSet(
            KEY_SHOWN_ADMIN_MESSAGE_IDS,
            value.sorted().takeLast(MAX_SHOWN_ADMIN_MESSAGES).map(Long::toString).toSet(),
        ).apply()

    internal fun clearSessionIfCurrent(lease: SessionTokenLease): Boolean = synchronized(PREFERENCES_LOCK) {
        // The lease is compared with the token read through the sessionToken getter. VPN runtime
        // data is cleared only if clearSession succeeded.
        if (lease.isCurrent(sessionToken) && clearSession()) {
            clearVpnRuntime()
            true
        } else {
            false
        }
    }

    fun clearSession(): Boolean = synchronized(PREFERENCES_LOCK) {
        // When the stored token state is Unavailable, nothing is cleared and false is returned, so
        // an unreadable token is never treated as signed out.
        if (sessionTokenStore.readState() == SessionTokenReadState.Unavailable) return@synchronized false
        // The preference keys are removed only if the token store cleared first; && skips the
        // commit otherwise.
        sessionTokenStore.clear() && preferences.edit()
            .remove(KEY_CACHED_USER)
            .remove(KEY_CACHED_ROUTES)
            .remove(KEY_SELECTED_ROUTE_ID)
            .remove(KEY_TELEMETRY_QUEUE)
            .remove(KEY_TELEMETRY_QUEUE_OWNER)
            .remove(KEY_CONNECTION_SESSION_QUEUE)
            .remove(KEY_CONNECTION_SESSION_QUEUE_OWNER)
            .commit()
    }

    /**
     * Unreadable JSON is read as an empty queue, and the next persist overwrites it.
     */
    private fun readTelemetryQueue(): List<MobileTelemetryEvent> =
        preferences.getString(KEY_TELEMETRY_QUEUE, null)?.let {
            runCatching {
                json.decodeFromString(ListSerializer(MobileTelemetryEvent.serializer()), it)
            }.getOrDefault(emptyList())
        }.orEmpty()

    /**
     * Callers must hold PREFERENCES_LOCK. The owner key is written even when the queue becomes
     * empty, so ownership survives a fully drained queue. commit makes the returned Boolean
     * reflect the disk write.
     */
    private fun persistTelemetryQueue(
        events: List<MobileTelemetryEvent>,
        ownerFingerprint: String,
    ): Boolean {
        val trimmed = events.takeLast(MAX_TELEMETRY_QUEUE_SIZE)
        val editor = preferences.edit()
            .putString(KEY_TELEMETRY_QUEUE_OWNER, ownerFingerprint)
        if (trimmed.isEmpty()) {
            editor.remove(KEY_TELEMETRY_QUEUE)
        } else {
            editor.putString(
                KEY_TELEMETRY_QUEUE,
                json.encodeToString(ListSerializer(MobileTelemetryEvent.serializer()), trimmed),
            )
        }
        return editor.commit()
    }

    private fun readConnectionSessionQueue(): List<ConnectionSessionEventBody> =
        preferences.getString(KEY_CONNECTION_SESSION_QUEUE, null)?.let {
            runCatching {
                json.decodeFromString(ListSerializer(ConnectionSessionEventBody.serializer()), it)
            }.getOrDefault(emptyList())
        }.orEmpty()

    private fun persistConnectionSessionQueue(
        events: List<ConnectionSessionEventBody>,
        ownerFingerprint: String,
    ): Boolean {
        // Compaction runs on every write, so the stored queue always holds at most one heartbeat
        // per session that comes after any disconnect, and never exceeds 200 entries.
        val trimmed = compactConnectionSessionQueue(events)
        val editor = preferences.edit()
            .putString(KEY_CONNECTION_SESSION_QUEUE_OWNER, ownerFingerprint)
        if (trimmed.isEmpty()) {
            editor.remove(KEY_CONNECTION_SESSION_QUEUE)
        } else {
            editor.putString(
                KEY_CONNECTION_SESSION_QUEUE,
                json.encodeToString(ListSerializer(ConnectionSessionEventBody.serializer()), trimmed),
            )
        }
        return editor.commit()
    }

    /**
     * Runs inside updateSessionToken's lock, and its commit result is ignored there.
     */
    private fun clearAuthenticatedQueues(): Boolean = preferences.edit()
        .remove(KEY_TELEMETRY_QUEUE)
        .remove(KEY_TELEMETRY_QUEUE_OWNER)
        .remove(KEY_CONNECTION_SESSION_QUEUE)
        .remove(KEY_CONNECTION_SESSION_QUEUE_OWNER)
        .commit()

    private fun compactConnectionSessionQueue(
        events: List<ConnectionSessionEventBody>,
    ): List<ConnectionSessionEventBody> {
        // Only the latest heartbeat per session is kept; a disconnect supersedes pending heartbeats.
        val compacted = mutableListOf<ConnectionSessionEventBody>()
        // A heartbeat that follows a disconnect for the same session is still added. Only earlier
        // heartbeats are removed. For example, h1 and h2 for s1, then a disconnect for s1, then h
        // for s2, compacts to [disconnect s1, h s2].
        events.forEach { event ->
            when (event.event) {
                "heartbeat" -> {
                    compacted.removeAll { queued ->
                        queued.sessionId == event.sessionId && queued.event == "heartbeat"
                    }
                    compacted += event
                }

                "disconnected" -> {
                    compacted.removeAll { queued ->
                        queued.sessionId == event.sessionId && queued.event == "heartbeat"
                    }
                    compacted += event
                }

                else -> compacted += event
            }
        }
        if (compacted.size <= MAX_CONNECTION_SESSION_QUEUE_SIZE) return compacted
        // Over capacity: drop the oldest heartbeats first, then the oldest events.
        val withoutExcessHeartbeats = compacted.toMutableList()
        // Each pass removes the oldest remaining heartbeat. The loop stops early when none are
        // left. With 205 entries including 3 heartbeats, it removes those 3 (202 left), and
        // takeLast then drops the 2 oldest events.
        while (withoutExcessHeartbeats.size > MAX_CONNECTION_SESSION_QUEUE_SIZE) {
            val heartbeatIndex = withoutExcessHeartbeats.indexOfFirst { it.event == "heartbeat" }
            if (heartbeatIndex < 0) break
            withoutExcessHeartbeats.removeAt(heartbeatIndex)
        }
        return withoutExcessHeartbeats.takeLast(MAX_CONNECTION_SESSION_QUEUE_SIZE)
    }

    /**
     * Clears every lastVpn key in one asynchronous apply, outside the lock.
     */
    fun clearVpnRuntime() {
        preferences.edit()
            .remove(KEY_LAST_VPN_CONFIG)
            .remove(KEY_LAST_VPN_ROUTE_TITLE)
            .remove(KEY_LAST_VPN_ROUTE_ID)
            .remove(KEY_LAST_VPN_ROUTE_REGION)
            .remove(KEY_LAST_VPN_ROUTE_KIND)
            .remove(KEY_LAST_VPN_TRANSPORT_ID)
            .remove(KEY_LAST_VPN_STATE)
            .remove(KEY_LAST_VPN_REASON)
            .apply()
    }

    private companion object {
        /**
         * Living in the companion, one lock object serves every AppSettings instance in the
         * process.
         */
        val PREFERENCES_LOCK = Any()
        const val KEY_BASE_URL = "base_url"
        const val KEY_CACHED_USER = "cached_user"
        const val KEY_CACHED_ROUTES = "cached_routes"
        const val KEY_SELECTED_ROUTE_ID = "selected_route_id"
        const val KEY_AUTO_MOBILE_ROUTE = "auto_mobile_route"
        const val KEY_APPEARANCE = "appearance"
        const val KEY_DEVICE_INSTALL_ID = "device_install_id"
        const val KEY_SPLIT_TUNNEL_MODE = "split_tunnel_mode"
        const val KEY_SPLIT_TUNNEL_PACKAGES = "split_tunnel_packages"
        const val KEY_LAST_VPN_CONFIG = "last_vpn_config"
        const val KEY_LAST_VPN_ROUTE_TITLE = "last_vpn_route_title"
        const val KEY_LAST_VPN_ROUTE_ID = "last_vpn_route_id"
        const val KEY_LAST_VPN_ROUTE_REGION = "last_vpn_route_region"
        const val KEY_LAST_VPN_ROUTE_KIND = "last_vpn_route_kind"
        const val KEY_LAST_VPN_TRANSPORT_ID = "last_vpn_transport_id"
        const val KEY_LAST_VPN_STATE = "last_vpn_state"
        const val KEY_LAST_VPN_REASON = "last_vpn_reason"
        const val KEY_TELEMETRY_QUEUE = "telemetry_queue"
        const val KEY_TELEMETRY_QUEUE_OWNER = "telemetry_queue_owner_v1"
        const val KEY_CONNECTION_SESSION_QUEUE = "connection_session_queue"
        const val KEY_CONNECTION_SESSION_QUEUE_OWNER = "connection_session_queue_owner_v1"
        const val KEY_LAST_TELEMETRY_DELIVERED_AT_MS = "last_telemetry_delivered_at_ms"
        const val KEY_LAST_FULL_DIAGNOSTICS_AT_MS = "last_full_diagnostics_at_ms"
        const val KEY_DISMISSED_UPDATE_VERSION_CODE = "dismissed_update_version_code"
        const val KEY_DISMISSED_ADMIN_NOTICES_PREFIX = "dismissed_admin_notices_v1_"
        const val KEY_PENDING_UPDATE_RELEASE_ID = "pending_update_release_id"
        const val KEY_PENDING_UPDATE_VERSION_CODE = "pending_update_version_code"
        const val KEY_COVERAGE_LOCATION_PROMPT_SEEN = "coverage_location_prompt_v1"
        const val KEY_COVERAGE_LOCATION_ENABLED = "coverage_location_enabled_v1"
        const val KEY_SHOWN_ADMIN_MESSAGE_IDS = "shown_admin_message_ids"
        const val MAX_DISMISSED_ADMIN_NOTICES = 128
        const val MAX_SHOWN_ADMIN_MESSAGES = 200
        /**
         * Caps the stored telemetry queue and the largest telemetry batch a peek can return.
         */
        const val MAX_TELEMETRY_QUEUE_SIZE = 200
        const val MAX_CONNECTION_SESSION_QUEUE_SIZE = 200
        /**
         * Caps the events handed out per connection session peek, separate from the 200-event
         * stored cap.
         */
        const val MAX_CONNECTION_SESSION_BATCH_SIZE = 20
        /**
         * Non-blank tokens longer than this are rejected by updateSessionToken rather than
         * truncated.
         */
        const val MAX_SESSION_TOKEN_LENGTH = 512
        /**
         * Read only by the init block, which deletes it together with the legacy location keys.
         */
        const val KEY_TELEMETRY_ENABLED = "telemetry_enabled"
        const val LEGACY_KEY_LOCATION_PERMISSION_PROMPTED = "location_permission_prompted"
        const val LEGACY_KEY_LAST_LOCATION_TELEMETRY_AT_MS = "last_location_telemetry_at_ms"
        const val LEGACY_KEY_LAST_LOCATION_TELEMETRY_POINT = "last_location_telemetry_point"
    }
}
