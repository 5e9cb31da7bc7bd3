/*
 * Runs the main screen as one Android ViewModel that keeps a single MutableStateFlow of
 * MainUiState and turns user actions, network callbacks and VPN service reports into state copies,
 * persisted settings and telemetry events. Email code, password and Telegram sign-in all go
 * through telegramLoginFlow generations, and requests started from a captured AuthRequestSnapshot
 * drop their results once isAuthRequestCurrent reports that the session or generation has moved
 * on. Starting the VPN picks a route, builds a sing-box config for it and hands it to
 * SatrixVpnService as a foreground service, then polls VpnStateStore until the tunnel settles. A
 * route that connects but passes no traffic through the tunnel is quarantined and replaced by the
 * next candidate. A once-a-minute loop refreshes reachability, admin messages, routes and update
 * checks. The top-level helpers at the end check update links, derive transport and label strings,
 * and map probe results and exceptions to telemetry fields.
 */
package com.calmeto.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.AppAppearance
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.notifications.AdminMessageNotifier
import com.calmeto.app.telemetry.TelemetryReporter
import com.calmeto.app.vpn.InternetProbe
import com.calmeto.app.vpn.RouteProbe
import com.calmeto.app.vpn.SingBoxConfigFactory
import com.calmeto.app.vpn.VpnStateStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.delay
import com.calmeto.app.data.EmailVerifyResponse
import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.calmeto.app.data.SessionTokenLease
import com.calmeto.app.data.VpnRoute
import com.calmeto.app.location.CoverageLocationPolicy
import com.calmeto.app.location.CoverageLocationSampler
import com.calmeto.app.location.hasCoverageLocationPermission
import com.calmeto.app.vpn.RouteFailureStore
import com.calmeto.app.vpn.SatrixVpnService
import com.calmeto.app.vpn.SingBoxBridge
import com.calmeto.app.vpn.isEligibleForAutomaticSelection
import com.calmeto.app.vpn.shouldRunProcessScopedVpnInternetProbe
import com.calmeto.app.data.ApiHttpException
import com.calmeto.app.data.ApiProtocolException
import android.os.Build
import com.calmeto.app.data.MobileUser
import com.calmeto.app.data.RouteBundleResponse
import com.calmeto.app.data.detectCarrierLabel
import android.content.Intent
import android.net.NetworkRequest
import com.calmeto.app.data.InstalledApp
import com.calmeto.app.data.AdminNoticePolicy
import java.util.Locale
import com.calmeto.app.data.AppReleaseInfo
import com.calmeto.app.data.AppUpdateCheckBody
import com.calmeto.app.data.AppUpdateInfo
import com.calmeto.app.updates.ApkUpdater
import com.calmeto.app.data.AppUpdateEventBody
import com.calmeto.app.data.countryDisplayName
import com.calmeto.app.vpn.DownlinkProbeResult
import com.calmeto.app.vpn.InternetProbeResult
import java.net.IDN
import java.net.URI

/**
 * 5 × 60 × 1000 = 300,000 ms. The polling loop reloads admin messages and routes once this much
 * elapsedRealtime has passed since its last reload.
 */
private const val ADMIN_MESSAGE_REFRESH_INTERVAL_MS = 5L * 60L * 1000L
/**
 * 6 × 60 × 60 × 1000 = 21,600,000 ms. This is the gap the polling loop keeps between background
 * calls to checkAppUpdate.
 */
private const val BACKGROUND_UPDATE_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L
/**
 * The polling loop sleeps this one minute between passes, and also once before its first pass.
 */
private const val LIVE_POLL_TICK_MS = 60_000L

/**
 * The class-wide suppression covers deprecated platform calls used below, such as
 * ConnectivityManager.allNetworks and the pre-API-33 PackageManager overloads.
 */
@Suppress("DEPRECATION")
class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val settings: AppSettings = AppSettings(application)
    internal val api: SatrixApi = SatrixApi(settings, application)
    private val telemetry: TelemetryReporter = TelemetryReporter(application, settings, api)
    private val adminMessageNotifier: AdminMessageNotifier = AdminMessageNotifier(application, settings)
    internal val routeProbe: RouteProbe = RouteProbe(application)
    /**
     * InternetProbe receives the base URL string as it is at construction. A later setBaseUrl
     * changes settings but not this instance's argument.
     */
    internal val internetProbe: InternetProbe = InternetProbe(application, settings.baseUrl)
    private val configFactory: SingBoxConfigFactory = SingBoxConfigFactory()
    /**
     * This guard is shared by all sign-in paths. Telegram uses offer/confirm/finish, email and
     * password use beginCompetingAuth, and session-bound requests use generationSnapshot and
     * isSessionSnapshotCurrent.
     */
    private val telegramLoginFlow = TelegramLoginFlowGuard()
    /**
     * This is a session the server has already issued for a Telegram link. It is held only in
     * memory until the user confirms the shown account, and paths that drop it revoke its token on
     * the server.
     */
    private var pendingTelegramSession: PendingTelegramSession? = null
    /**
     * While this is true, captureAuthRequest returns null, so no new session-bound request starts.
     * logout and clearSessionSafely set it, and only a successful settings.clearSession resets it.
     */
    private var authTransitionInProgress: Boolean = false
    private var pendingTelegramReviewTimeoutJob: Job? = null
    private var appUpdateCheckJob: Job? = null
    /**
     * The "shown" update event is sent once per release id for the life of this ViewModel, even
     * though checks repeat every few hours.
     */
    private var lastUpdateShownReleaseId: Long? = null
    private var adminMessagePollingJob: Job? = null
    private var vpnStateMonitorJob: Job? = null
    private var vpnInternetValidationJob: Job? = null
    private var networkChangeJob: Job? = null
    private var automaticProbeJob: Job? = null
    /**
     * Holds the route whose tunnel already passed validateVpnRouteInternet, so later "connected"
     * reports for it skip the probe. startVpn resets it so a new start validates again.
     */
    private var lastValidatedVpnRouteId: String? = null
    /**
     * Maps route id to an elapsedRealtime deadline and lives in memory only. quarantineRoute fills
     * it, selectRoute removes a manually picked id, and isQuarantined drops entries that have
     * expired.
     */
    private val routeQuarantineUntilMs = mutableMapOf<String, Long>()
    /**
     * Together with the next two fields, these are read once to build the initial state before any
     * network work runs.
     */
    private val cachedUserAtStart = settings.cachedUser
    private val hasStoredSessionAtStart = !settings.sessionToken.isNullOrBlank()
    /**
     * sortedBy on the negated flag puts eligible routes first, because false sorts before true,
     * and the sort is stable. For example, [A ineligible, B eligible, C eligible] becomes [B, C,
     * A].
     */
    private val cachedRoutesAtStart = settings.cachedRoutes.sortedBy { !it.isEligibleForAutomaticSelection() }
    /**
     * requireNotNull fails construction if the service is absent. This field must be declared
     * before _state, because Kotlin runs property initializers top to bottom and the _state
     * initializer calls detectNetworkKind, which reads it.
     */
    private val connectivityManager: ConnectivityManager = requireNotNull(application.getSystemService(ConnectivityManager::class.java))
    /**
     * Together with lastNetworkTelemetryAtMs, this throttles mobile_network_changed events in
     * onNetworkChanged.
     */
    private var lastNetworkTelemetryKind: NetworkKind? = null
    private var lastNetworkTelemetryAtMs: Long = 0L
    /**
     * Holds the last VPN state string seen by onVpnStatus, so failure probes run once per state
     * change and not on each poll.
     */
    private var lastTelemetryVpnState: String? = null
    /**
     * Maps keys shaped "eventType:errorCode" to the elapsedRealtime of their last report, for
     * recordBackgroundFailureTelemetry.
     */
    private val lastBackgroundFailureTelemetryAtMs = mutableMapOf<String, Long>()
    /**
     * All three callbacks only call onNetworkChanged, which debounces them. A burst of available,
     * capabilities and lost events therefore becomes one re-evaluation.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            onNetworkChanged()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            onNetworkChanged()
        }

        override fun onLost(network: Network) {
            onNetworkChanged()
        }
    }
    /**
     * The initializer reads only fields declared above it. selectInitialRoute and
     * detectNetworkKind must not touch _state here, because it is not yet assigned.
     */
    internal val _state = MutableStateFlow(
        MainUiState(
            loading = true,
            // With a stored session but no cached profile, show a placeholder until the session is restored.
            user = cachedUserAtStart ?: placeholderUser().takeIf { hasStoredSessionAtStart },
            message = if (cachedUserAtStart == null && hasStoredSessionAtStart) "Восстанавливаем сессию..." else null,
            baseUrl = settings.baseUrl,
            routes = cachedRoutesAtStart,
            selectedRoute = selectInitialRoute(cachedRoutesAtStart),
            networkKind = detectNetworkKind(),
            autoMobileRouteEnabled = settings.autoMobileRouteEnabled,
            appearance = settings.appearance,
            telemetryQueueSize = telemetry.queueSize(),
            telemetryLastDeliveredAtMs = telemetry.lastDeliveredAtMs(),
            splitTunnelMode = settings.splitTunnelMode,
            splitTunnelPackages = settings.splitTunnelPackages,
        )
    )
    /**
     * The UI gets a read-only view. All writes stay inside this class or go through the internal
     * _state.
     */
    val state: StateFlow<MainUiState> = _state

    /**
     * Order of the startup work: the network callback is registered first so network changes are
     * not missed; syncVpnStatus picks up a tunnel the service may already be running;
     * reachability, auto-route and app loading follow. refresh comes last and clears initializing
     * when the session restore ends.
     */
    init {
        registerNetworkCallback()
        syncVpnStatus()
        refreshRouteReachability()
        applyAutomaticMobileRoute(restartIfConnected = false)
        loadInstalledApps()
        recordTelemetry("mobile_app_started")
        flushTelemetry()
        reportCompletedManagedUpdate()
        startAdminMessagePolling()
        checkAppUpdate()
        refresh()
    }

    fun syncVpnStatus() {
        // The resolver is told whether the UI currently shows Checking. The reason prefers the
        // live VpnStateStore value and falls back to the persisted one.
        val status = VpnStateStore.resolveState(settings, _state.value.status == ConnectionStatus.Checking)
        val reason = VpnStateStore.reason ?: settings.lastVpnReason
        onVpnStatus(status, reason)
    }

    /**
     * Tabs load their data on demand. Servers and Apps load only when their list is empty, while
     * Support reloads each time it is opened and shows a spinner.
     */
    fun setTab(tab: MainTab) {
        _state.update { it.copy(tab = tab) }
        if (tab == MainTab.Servers && _state.value.routes.isEmpty()) loadRoutes()
        if (tab == MainTab.Apps && _state.value.installedApps.isEmpty()) loadInstalledApps()
        if (tab == MainTab.Support) loadSupportChat(showLoading = true)
    }

    fun setBaseUrl(value: String) {
        settings.baseUrl = value
        // The state takes the value read back from settings rather than the argument, so it shows
        // what was actually stored.
        _state.update { it.copy(baseUrl = settings.baseUrl) }
    }

    /**
     * Email, code and login are trimmed on each keystroke. Display name, password and support text
     * below are kept exactly as typed.
     */
    fun updateEmail(value: String) = _state.update { it.copy(email = value.trim()) }

    fun updateDisplayName(value: String) = _state.update { it.copy(displayName = value) }

    fun updateCode(value: String) = _state.update { it.copy(code = value.trim()) }

    fun updateLogin(value: String) = _state.update { it.copy(login = value.trim()) }

    fun updatePassword(value: String) = _state.update { it.copy(password = value) }

    fun updateSupportText(value: String) = _state.update { it.copy(supportText = value) }

    /**
     * Enabling re-probes routes and, when no tunnel is active, switches to a mobile_fallback route
     * if the device is on mobile data. Disabling only stores the flag and keeps the current route.
     */
    fun setAutoMobileRouteEnabled(enabled: Boolean) {
        settings.autoMobileRouteEnabled = enabled
        _state.update {
            it.copy(
                autoMobileRouteEnabled = enabled,
                message = if (enabled) "Авто включен." else "Авто отключен.",
            )
        }
        if (enabled) {
            refreshRouteReachability()
            if (!VpnStateStore.isActive) applyAutomaticMobileRoute(restartIfConnected = false)
        }
    }

    fun setAppearance(appearance: AppAppearance) {
        settings.appearance = appearance
        _state.update { it.copy(appearance = appearance) }
    }

    /**
     * Without a session, only the counters are refreshed and the user is told the queue waits for
     * sign-in. With a session, a forced flush runs and the remaining count decides the message.
     */
    fun retryTelemetryDelivery() {
        if (settings.sessionToken.isNullOrBlank()) {
            _state.update {
                it.copy(
                    message = "Диагностика сохранена на устройстве. Войдите в аккаунт — очередь отправится автоматически.",
                    telemetryQueueSize = telemetry.queueSize(),
                    telemetryLastDeliveredAtMs = telemetry.lastDeliveredAtMs(),
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(telemetryDeliveryBusy = true, message = null) }
            // force = true asks the reporter to send now. When it returns, queueSize reflects what
            // is still undelivered.
            telemetry.flush(force = true)
            val queueSize = telemetry.queueSize()
            _state.update {
                it.copy(
                    telemetryDeliveryBusy = false,
                    telemetryQueueSize = queueSize,
                    telemetryLastDeliveredAtMs = telemetry.lastDeliveredAtMs(),
                    message = if (queueSize == 0) {
                        "Диагностика отправлена."
                    } else {
                        "В очереди осталось $queueSize событий. Повторим автоматически при стабильной сети."
                    },
                )
            }
        }
    }

    fun updateAppSearch(value: String) = _state.update { it.copy(appSearch = value) }

    /**
     * The mode is written to settings first because persistCurrentVpnConfig reads
     * settings.splitTunnelMode as its default. If a tunnel is running, no config is rebuilt and
     * splitTunnelNeedsApply asks the user to apply.
     */
    fun setSplitTunnelMode(mode: SplitTunnelMode) {
        settings.splitTunnelMode = mode
        val vpnActive = VpnStateStore.isActive
        if (!vpnActive) persistCurrentVpnConfig()
        _state.update {
            it.copy(
                splitTunnelMode = mode,
                splitTunnelNeedsApply = vpnActive,
                message = splitTunnelMessage(mode, it.splitTunnelPackages, vpnActive),
            )
        }
        // The telemetry event carries the number of selected packages at the time of the change,
        // not the number of installed ones.
        recordTelemetry(
            eventType = "mobile_split_tunnel_changed",
            selectionReason = "mode_changed",
            metrics = MobileTelemetryMetrics(
                selectedAppCount = _state.value.splitTunnelPackages.size,
            ),
        )
    }

    /**
     * Toggling adds or removes one package. For example, {a, b} toggling b gives {a}, and then
     * toggling c gives {a, c}.
     */
    fun toggleSplitTunnelPackage(packageName: String) {
        val packages = _state.value.splitTunnelPackages
        val next = if (packageName in packages) packages - packageName else packages + packageName
        settings.splitTunnelPackages = next
        val restartRequired = VpnStateStore.isActive
        if (!restartRequired) {
            // The new set is passed explicitly so the stored config matches exactly what was just
            // toggled.
            persistCurrentVpnConfig(nextPackages = next)
        }
        _state.update {
            it.copy(
                splitTunnelPackages = next,
                splitTunnelNeedsApply = restartRequired,
                message = splitTunnelMessage(
                    mode = it.splitTunnelMode,
                    packages = next,
                    needsApply = restartRequired
                )
            )
        }
        recordTelemetry(
            eventType = "mobile_split_tunnel_changed",
            selectionReason = "apps_changed",
            metrics = MobileTelemetryMetrics(selectedAppCount = next.size)
        )
    }

    /**
     * With a live tunnel, startVpn rebuilds the config from the current mode and packages and
     * restarts the service. Otherwise the config is only stored for the next start.
     */
    fun applySplitTunnel() {
        if (VpnStateStore.isActive) {
            _state.update { it.copy(splitTunnelNeedsApply = false) }
            startVpn()
        } else {
            persistCurrentVpnConfig()
            _state.update { it.copy(message = "Настройки приложений сохранены.", splitTunnelNeedsApply = false) }
        }
    }

    fun loadInstalledApps(): Job = viewModelScope.launch {
        // The package manager query runs on the IO dispatcher, and the sorted list replaces
        // installedApps in one update.
        val apps = withContext(Dispatchers.IO) { queryInstalledApps() }
        _state.update { it.copy(installedApps = apps) }
    }

    /**
     * The email comes from a snapshot taken when the call starts. The server message wins;
     * otherwise ok shows the sent notice and failure shows the server error.
     */
    fun requestEmailCode(): Job = viewModelScope.launch {
        val snapshot = _state.value
        _state.update { it.copy(loading = true, message = null) }
        runCatching {
            api.requestEmailCode(snapshot.email, null, null)
        }.onSuccess {
            _state.update { current -> current.copy(loading = false, message = it.message ?: if (it.ok) "Код отправлен." else it.error) }
        }.onFailure {
            _state.update { current -> current.copy(loading = false, message = it.readableMessage()) }
        }
    }

    /**
     * The form is captured before beginSessionProducingAuth, which returns null and sets a message
     * when an account is already signed in. The generation it returns binds the response to this
     * attempt.
     */
    fun verifyEmailCode() {
        val snapshot = _state.value
        val authGeneration = beginSessionProducingAuth() ?: return
        viewModelScope.launch {
            try {
                val response = api.verifyEmailCode(snapshot.email, snapshot.code)
                commitSessionProducingResponse(
                    response = response,
                    authGeneration = authGeneration,
                    fallbackMessage = "Не удалось войти по коду."
                )
            } catch (error: CancellationException) {
                // Coroutine cancellation is rethrown so the generic catch below does not turn it
                // into a login error.
                throw error
            } catch (error: Exception) {
                // An error is shown only if no newer sign-in has started since this attempt began.
                showAuthFailureIfCurrent(authGeneration, error)
            }
        }
    }

    /**
     * This is the same flow as verifyEmailCode, using login and password instead of email and
     * code.
     */
    fun passwordLogin() {
        val snapshot = _state.value
        val authGeneration = beginSessionProducingAuth() ?: return
        viewModelScope.launch {
            try {
                val response = api.passwordLogin(snapshot.login, snapshot.password)
                commitSessionProducingResponse(
                    response = response,
                    authGeneration = authGeneration,
                    fallbackMessage = "Не удалось войти."
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showAuthFailureIfCurrent(authGeneration, error)
            }
        }
    }

    /**
     * A previously issued but unconfirmed Telegram session is discarded and revoked first. The
     * guard then decides, and the method returns true only when the user must review the link. An
     * already signed-in user gets a message, and other outcomes leave the state unchanged.
     */
    fun offerTelegramLogin(token: String): Boolean {
        discardPendingTelegramSession()
        val offer = telegramLoginFlow.offer(
            token = token,
            alreadyAuthenticated = hasAuthenticatedAccount()
        )
        if (offer == TelegramLoginOfferResult.ReviewRequired) {
            _state.update {
                it.copy(
                    initializing = false,
                    loading = false,
                    message = null,
                    telegramLoginReview = TelegramLoginReviewUiState(
                        stage = if (telegramLoginFlow.hasActiveAttempt) {
                            TelegramLoginReviewStage.WaitingForPreviousAttempt
                        } else {
                            TelegramLoginReviewStage.AwaitingConfirmation
                        }
                    )
                )
            }
        } else if (offer == TelegramLoginOfferResult.RejectedAuthenticated) {
            _state.update {
                it.copy(
                    loading = false,
                    message = "Вы уже вошли в аккаунт. Сначала выйдите, затем откройте " +
                        "новую ссылку Telegram.",
                    telegramLoginReview = null
                )
            }
        }
        return offer == TelegramLoginOfferResult.ReviewRequired
    }

    /**
     * Confirmation has two phases. The first confirm sends the link token to the server, and a
     * second confirm after the account preview stores the issued session.
     */
    fun confirmTelegramLogin() {
        val pending = pendingTelegramSession
        if (pending != null) {
            confirmIssuedTelegramSession(pending)
            return
        }

        // Each guard result maps to one screen change. Busy keeps the user waiting,
        // RejectedAuthenticated closes the review with a message, and NoPendingRequest only closes
        // the review.
        when (val result = telegramLoginFlow.confirm(hasAuthenticatedAccount())) {
            is TelegramLoginStartResult.Started -> startTelegramLogin(result.attempt)
            TelegramLoginStartResult.Busy -> _state.update {
                it.copy(
                    message = null,
                    telegramLoginReview = TelegramLoginReviewUiState(
                        stage = TelegramLoginReviewStage.WaitingForPreviousAttempt,
                    ),
                )
            }

            TelegramLoginStartResult.RejectedAuthenticated -> _state.update {
                it.copy(
                    message = "Аккаунт уже активен. Вход по другой ссылке отменён.",
                    telegramLoginReview = null,
                )
            }

            TelegramLoginStartResult.NoPendingRequest -> _state.update {
                it.copy(telegramLoginReview = null)
            }
        }
    }

    /**
     * Declining in the guard and discarding the pending session revokes any token already issued
     * for the link.
     */
    fun cancelTelegramLogin() {
        telegramLoginFlow.decline()
        discardPendingTelegramSession()
        _state.update {
            it.copy(
                loading = false,
                telegramLoginReview = null,
                message = "Вход через Telegram отменён.",
            )
        }
    }

    /**
     * This sends the link token and, on success, holds the issued session for account review
     * instead of storing it. Stale attempts, sign-ins that raced it and incomplete responses all
     * revoke the returned token.
     */
    private fun startTelegramLogin(attempt: TelegramLoginAttempt) {
        _state.update {
            it.copy(
                loading = false,
                message = null,
                telegramLoginReview = TelegramLoginReviewUiState(
                    stage = TelegramLoginReviewStage.Submitting,
                ),
            )
        }

        viewModelScope.launch {
            try {
                val response = api.telegramLogin(attempt.token)
                // A blank token is treated as no token, so it is neither revoked nor stored.
                val sessionToken = response.sessionToken?.takeIf { it.isNotBlank() }
                // A session issued for a stale attempt or while already signed in must not stay alive
                if (!telegramLoginFlow.isCurrent(attempt)) {
                    revokeIssuedTelegramSession(sessionToken)
                    return@launch
                }
                // Another sign-in path may have completed while this request was in flight. The
                // token issued here is then revoked instead of replacing that account.
                if (hasAuthenticatedAccount()) {
                    revokeIssuedTelegramSession(sessionToken)
                    _state.update {
                        it.copy(
                            telegramLoginReview = null,
                            message = "Аккаунт изменился во время входа. Ссылка Telegram отменена.",
                        )
                    }
                    return@launch
                }

                val user = response.user
                // A usable response needs ok, a token and a user. If any one is missing, the
                // token, if present, is revoked and the server message or error is shown.
                if (!response.ok || sessionToken == null || user == null) {
                    revokeIssuedTelegramSession(sessionToken)
                    val error = response.message
                        ?: response.error
                        ?: "Не удалось войти через Telegram."
                    _state.update {
                        it.copy(
                            telegramLoginReview = null,
                            message = error,
                        )
                    }
                    return@launch
                }

                // The session lives only in memory here. settings are not touched until
                // confirmIssuedTelegramSession, so an unconfirmed login never becomes the stored
                // session.
                val session = PendingTelegramSession(
                    generation = attempt.generation,
                    sessionToken = sessionToken,
                    user = user,
                )
                pendingTelegramSession = session
                // This starts the review timer. If the user neither confirms nor cancels in time,
                // the session is dropped and revoked.
                schedulePendingTelegramSessionExpiry(session)
                _state.update {
                    it.copy(
                        loading = false,
                        message = null,
                        telegramLoginReview = TelegramLoginReviewUiState(
                            stage = TelegramLoginReviewStage.ReviewingAccount,
                            accountName = TelegramLoginIdentityPresenter.safeDisplayName(user.displayName),
                            maskedContact = TelegramLoginIdentityPresenter.maskedContact(
                                email = user.email,
                                telegramUsername = user.telegramUsername,
                            ),
                        ),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors from an attempt that is no longer current are not shown, so they cannot
                // overwrite a newer attempt's screen.
                if (telegramLoginFlow.isCurrent(attempt)) {
                    _state.update {
                        it.copy(
                            loading = false,
                            telegramLoginReview = null,
                            message = e.authReadableMessage(),
                        )
                    }
                }
            } finally {
                // finally runs on success, failure and cancellation alike, so the guard always
                // releases this attempt. If another link arrived meanwhile, the review returns to
                // awaiting its confirmation.
                telegramLoginFlow.finish(attempt)
                if (telegramLoginFlow.hasPendingRequest) {
                    _state.update {
                        it.copy(
                            loading = false,
                            telegramLoginReview = TelegramLoginReviewUiState(
                                stage = TelegramLoginReviewStage.AwaitingConfirmation,
                            ),
                            message = null,
                        )
                    }
                }
            }
        }
    }

    // Best-effort server logout of a session token that will not be kept; failures are ignored.
    private suspend fun revokeIssuedTelegramSession(sessionToken: String?) {
        val token = sessionToken?.takeIf { it.isNotBlank() } ?: return
        runCatching { api.logoutWithSessionToken(token) }
    }

    /**
     * The session is stored only if it is the same pending object, its generation is still current
     * and no account appeared meanwhile. Otherwise it is discarded, revoked and the guard is
     * invalidated.
     */
    private fun confirmIssuedTelegramSession(pending: PendingTelegramSession) {
        if (pendingTelegramSession !== pending ||
            !telegramLoginFlow.isGenerationCurrent(pending.generation) ||
            hasAuthenticatedAccount()
        ) {
            discardPendingTelegramSession()
            telegramLoginFlow.invalidate()
            _state.update {
                it.copy(
                    message = "Аккаунт изменился. Вход через Telegram отменён."
                )
            }
            return
        }

        // The timeout job is cancelled and the pending field cleared before saving. This makes the
        // expiry timer's identity check fail, so it cannot revoke a token that is being stored.
        telegramLoginFlow.beginCompetingAuth()
        pendingTelegramReviewTimeoutJob?.cancel()
        pendingTelegramReviewTimeoutJob = null
        pendingTelegramSession = null
        // If the token cannot be stored, it is revoked on the server. The revoke is launched
        // because this function is not suspending.
        if (!settings.updateSessionToken(pending.sessionToken)) {
            viewModelScope.launch { revokeIssuedTelegramSession(pending.sessionToken) }
            _state.update {
                it.copy(
                    message = "Не удалось безопасно сохранить сессию. Разблокируйте устройство и повторите вход."
                )
            }
            return
        }
        // The user is cached before the state update so a restart can show the profile. Routes and
        // queued telemetry follow now that a session exists.
        settings.cachedUser = pending.user
        _state.update {
            it.copy(
                loading = false,
                user = pending.user,
                telegramLoginReview = null,
                message = null
            )
        }
        loadRoutes()
        flushTelemetry()
    }

    /**
     * The field is cleared before revoking so no other path can pick up the same token. The revoke
     * runs in a separate coroutine.
     */
    private fun discardPendingTelegramSession() {
        pendingTelegramReviewTimeoutJob?.cancel()
        pendingTelegramReviewTimeoutJob = null
        val sessionToken = pendingTelegramSession?.sessionToken
        pendingTelegramSession = null
        if (!sessionToken.isNullOrBlank()) {
            viewModelScope.launch { revokeIssuedTelegramSession(sessionToken) }
        }
    }

    // Drops the pending session and revokes its token if it is not confirmed within two minutes.
    private fun schedulePendingTelegramSessionExpiry(pending: PendingTelegramSession) {
        // Only one timer exists at a time. Scheduling cancels the previous one.
        pendingTelegramReviewTimeoutJob?.cancel()
        pendingTelegramReviewTimeoutJob = viewModelScope.launch {
            delay(TELEGRAM_ACCOUNT_REVIEW_TIMEOUT_MS)
            // The timer does nothing if the session was confirmed, discarded, replaced or
            // superseded by a newer generation.
            if (pendingTelegramSession !== pending ||
                !telegramLoginFlow.isGenerationCurrent(pending.generation)
            ) {
                return@launch
            }

            pendingTelegramSession = null
            pendingTelegramReviewTimeoutJob = null
            telegramLoginFlow.invalidate()
            _state.update {
                it.copy(
                    message = "Подтверждение аккаунта истекло. Откройте новую ссылку Telegram."
                )
            }
            // Revoking comes last because it suspends on the network, and the user has already
            // been told the review expired.
            revokeIssuedTelegramSession(pending.sessionToken)
        }
    }

    /**
     * Returns null, with a message, when an account is already signed in. Otherwise it discards
     * any pending Telegram session so it cannot be confirmed later, and takes a fresh generation
     * for this attempt.
     */
    private fun beginSessionProducingAuth(): Long? {
        if (hasAuthenticatedAccount()) {
            _state.update {
                it.copy(
                    message = "Вы уже вошли в аккаунт. Сначала выйдите, чтобы использовать другой способ входа."
                )
            }
            return null
        }
        discardPendingTelegramSession()
        val generation = telegramLoginFlow.beginCompetingAuth()
        _state.update { it.copy(loading = true, message = null) }
        return generation
    }

    /**
     * Stores the session issued in [response] when its auth generation is still current
     * and no account is signed in yet. Any issued token that is not stored is revoked.
     * Returns `true` only when the session was saved.
     */
    private suspend fun commitSessionProducingResponse(
        response: EmailVerifyResponse,
        authGeneration: Long,
        fallbackMessage: String?,
    ): Boolean {
        // A blank token counts as absent, so it is neither stored nor revoked.
        val issuedToken = response.sessionToken?.takeIf { it.isNotBlank() }
        // A stale attempt, or one that lost to a sign-in already saved, revokes its token without
        // a message, since a newer flow owns the screen.
        if (!telegramLoginFlow.isGenerationCurrent(authGeneration) || hasAuthenticatedAccount()) {
            revokeIssuedTelegramSession(issuedToken)
            return false
        }
        val token = issuedToken
        val user = response.user
        // An incomplete response clears the code field and shows the server message, the server
        // error or the fallback, in that order, but only while this attempt is still current.
        if (!response.ok || token == null || user == null) {
            revokeIssuedTelegramSession(token)
            if (telegramLoginFlow.isGenerationCurrent(authGeneration)) {
                _state.update {
                    it.copy(
                        loading = false,
                        code = "",
                        message = response.message ?: response.error ?: fallbackMessage,
                    )
                }
            }
            return false
        }
        if (!telegramLoginFlow.isGenerationCurrent(authGeneration) || hasAuthenticatedAccount()) {
            revokeIssuedTelegramSession(token)
            return false
        }
        // A new generation is taken just before storing the token. The failure message below is
        // shown only if no other sign-in began after it.
        val activationGeneration = telegramLoginFlow.beginCompetingAuth()
        val sessionActivated = settings.updateSessionToken(token)
        if (!sessionActivated) {
            revokeIssuedTelegramSession(token)
            if (telegramLoginFlow.isGenerationCurrent(activationGeneration)) {
                _state.update {
                    it.copy(
                        loading = false,
                        code = "",
                        message = "Не удалось безопасно сохранить сессию. Разблокируйте устройство и повторите вход.",
                    )
                }
            }
            return false
        }
        val cachedAuthenticatedUser = user
        settings.cachedUser = cachedAuthenticatedUser
        // On success, email and code are cleared so the form does not keep the credentials of a
        // finished login.
        _state.update {
            it.copy(
                loading = false,
                user = cachedAuthenticatedUser,
                email = "",
                code = "",
                message = null,
            )
        }
        loadRoutes()
        flushTelemetry()
        return true
    }

    /**
     * A failure clears the code and shows a sign-in message only while the attempt's generation is
     * current.
     */
    private fun showAuthFailureIfCurrent(authGeneration: Long, error: Exception) {
        if (!telegramLoginFlow.isGenerationCurrent(authGeneration)) return
        _state.update {
            it.copy(
                loading = false,
                code = "",
                message = error.authReadableMessage(),
            )
        }
    }

    /**
     * The snapshot does not require a session, so it is null only while an auth transition runs.
     * refreshSession decides what to do with it.
     */
    fun refresh(): Job {
        val snapshot = captureAuthRequest(requireSession = false)
        return viewModelScope.launch {
            refreshSession(snapshot)
            // The splash stays until the first session restore has ended, however it ended.
            _state.update { it.copy(initializing = false) }
        }
    }

    fun loadRoutes(): Job {
        // The snapshot is null when there is no session or a transition is in progress, and
        // runLoadRoutes receives it as is.
        val snapshot = captureAuthRequest()
        return viewModelScope.launch { runLoadRoutes(snapshot) }
    }

    /**
     * This suspending call throws to its caller instead of setting a message. It throws when
     * signed out, when the response is not ok, or when the session changed during the call. Only
     * the renamed device's entry is replaced.
     */
    suspend fun renameDevice(key: String, name: String) {
        val snapshot = captureAuthRequest()
            ?: throw IllegalStateException("Требуется вход")
        val sessionToken = snapshot.sessionToken!!
        val response = api.renameDevice(key, name, sessionToken)
        check(isAuthRequestCurrent(snapshot) && response.ok) { "Не удалось сохранить" }
        // A name that is blank after trimming is stored as null. For example, "  " becomes null
        // and " Phone " becomes "Phone".
        val normalizedName = name.trim().ifBlank { null }
        _state.update { current ->
            val updatedAccount = current.account?.let { account ->
                account.copy(devices = account.devices.map { d ->
                    if (d.key == key) d.copy(name = normalizedName) else d
                })
            }
            current.copy(account = updatedAccount)
        }
    }

    /**
     * A response that arrives after the session changed is dropped silently, before the ok check.
     * When the server says this very device was revoked, the app logs out locally.
     */
    suspend fun revokeDevice(key: String) {
        val snapshot = captureAuthRequest()
            ?: throw IllegalStateException("Требуется вход")
        val sessionToken = snapshot.sessionToken!!
        val response = api.revokeDevice(key, sessionToken)
        if (!isAuthRequestCurrent(snapshot)) return
        check(response.ok) { "Не удалось завершить сеанс" }
        if (response.currentDeviceRevoked) {
            logout()
        } else {
            _state.update { current ->
                val updatedAccount = current.account?.let { account ->
                    // The revoked device stays listed, marked as having no active sessions.
                    account.copy(devices = account.devices.map { d ->
                        if (d.key == key) d.copy(activeSessionCount = 0, canRevoke = false) else d
                    })
                }
                current.copy(
                    account = updatedAccount,
                    message = "Сеансы устройства завершены. Для входа потребуется авторизация.",
                )
            }
        }
    }

    /**
     * Sends a coarse location sample with internet probe results as coverage telemetry. After the
     * slow steps, it re-checks the setting, permission, session, network kind and precision, and
     * sends nothing if any of them changed.
     */
    suspend fun recordCoverageLocation() {
        val context = getApplication<Application>()
        if (!settings.coverageLocationEnabled || !hasCoverageLocationPermission(context)) return
        // The lease ties the event to the session present now. enqueueTelemetry receives it later
        // so the event is not queued under a different session.
        val sessionLease = SessionTokenLease.capture(settings.sessionToken) ?: return
        val preciseAllowed = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // No sample means nothing is sent. The probes below run only after a fix exists.
        val sample = CoverageLocationSampler(context).sample() ?: return
        // The probes may take seconds. Their duration is added to the sample's age so
        // CoverageLocationPolicy.aged can reject a fix that has become too old, which returns null
        // here.
        val before = SystemClock.elapsedRealtime()
        val networkKindAtSampleStart = _state.value.networkKind
        val internetSummary = internetProbe.probeDefaultSites()
        val agedSample = CoverageLocationPolicy.aged(
            sample,
            SystemClock.elapsedRealtime() - before
        ) ?: return
        if (
            !settings.coverageLocationEnabled ||
            !hasCoverageLocationPermission(context) ||
            !sessionLease.isCurrent(settings.sessionToken)
        ) return
        val stateAtSubmit = _state.value
        // A sample taken on one network kind is not reported under another. For example, a switch
        // from mobile to Wi-Fi during the probes drops it.
        if (stateAtSubmit.networkKind != networkKindAtSampleStart) return
        val preciseStillAllowed = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // If precise permission was granted or withdrawn during the probes, the sample is dropped
        // rather than labelled with the wrong precision.
        if (preciseAllowed != preciseStillAllowed) return
        val event = telemetry.event(
            eventType = "mobile_coverage_sample",
            networkKind = stateAtSubmit.networkKind.name.lowercase(),
            routeId = stateAtSubmit.selectedRoute?.id,
            routeRegion = stateAtSubmit.selectedRoute?.region,
            routeKind = stateAtSubmit.selectedRoute?.kind,
            metrics = MobileTelemetryMetrics(
                internetProbeOkCount = internetSummary.count { it.reachable },
                internetProbeFailedCount = internetSummary.count { !it.reachable },
                googleProbeMs = internetSummary.find { it.key == "google" }?.latencyMs,
                yandexProbeMs = internetSummary.find { it.key == "yandex" }?.latencyMs,
                vkProbeMs = internetSummary.find { it.key == "vk" }?.latencyMs,
                coarseLocationLat = agedSample.latitude,
                coarseLocationLon = agedSample.longitude,
                coarseLocationAccuracyM = agedSample.accuracyM,
                coarseLocationAgeMs = agedSample.ageMs,
                locationPermissionPrecision = if (preciseStillAllowed) "precise" else "approximate",
            )
        )
        // If the queue refuses the event, for example because the lease no longer matches, no
        // flush is attempted.
        if (!settings.enqueueTelemetry(event, sessionLease)) return
        telemetry.flush()
    }

    /**
     * The request starts only with a session. Its result is applied only if that session and
     * generation are still current when the response arrives.
     */
    internal fun loadAccountSummary() {
        val request = captureAuthRequest() ?: return
        viewModelScope.launch {
            if (!isAuthRequestCurrent(request)) return@launch
            // Failures are wrapped in Result so cancellation can be rethrown separately and the
            // currency check below runs before either outcome is used.
            val result = try {
                Result.success(api.account(request.sessionToken!!))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            if (!isAuthRequestCurrent(request)) return@launch
            // Only an ok account replaces the state. A not-ok response leaves the old summary in
            // place and records no telemetry.
            result.getOrNull()?.takeIf { account -> account.ok }?.let { account ->
                _state.update { current ->
                    current.copy(account = account)
                }
            }
            result.exceptionOrNull()?.let { error ->
                recordTelemetry("mobile_account_summary_failed", errorCode = error.telemetryErrorCode())
            }
        }
    }

    /**
     * A manual pick lifts the route's quarantine, stores it as selected and rebuilds the stored
     * config for it. A Connected tunnel is restarted on the new route, and any other status is
     * kept.
     */
    fun selectRoute(route: VpnRoute) {
        val currentStateAtSubmit = _state.value
        val shouldReconnect = currentStateAtSubmit.status == ConnectionStatus.Connected
        routeQuarantineUntilMs.remove(route.id)
        settings.selectedRouteId = route.id
        persistCurrentVpnConfig(route)
        _state.update {
            val status = if (shouldReconnect) ConnectionStatus.Checking else it.status
            it.copy(
                selectedRoute = route,
                status = status,
                tab = MainTab.Home,
                message = "Маршрут выбран: ${route.publicName()}.",
            )
        }
        if (shouldReconnect) startVpn()
        recordTelemetry(
            "mobile_route_selected",
            selectionReason = "manual",
            metrics = MobileTelemetryMetrics(routeCount = _state.value.routes.size)
        )
    }

    /**
     * The previous probe run is cancelled so only the latest route list is probed. Results from a
     * run whose session has changed are discarded.
     */
    internal fun refreshRouteReachability() {
        automaticProbeJob?.cancel()
        val request = captureAuthRequest() ?: return
        val routes = _state.value.routes
        automaticProbeJob = viewModelScope.launch {
            val probes = routeProbe.probeAll(routes)
            if (!isAuthRequestCurrent(request)) return@launch
            _state.update {
                it.copy(
                    probeResults = probes,
                    unavailableRouteIds = RouteFailureStore.blockedIds(SystemClock.elapsedRealtime())
                )
            }
        }
    }

    fun checkRoutes(): Job {
        // The snapshot may be null, and runRouteCheck receives it as is.
        val request = captureAuthRequest()
        return viewModelScope.launch {
            runRouteCheck(request)
        }
    }

    /**
     * Chooses a route, checks the update, core and split-tunnel preconditions, builds the config
     * and starts the VPN service. Each rejected precondition sets a message and a Disconnected or
     * CoreMissing status and returns before anything is persisted.
     */
    fun startVpn() {
        // Cached routes are sorted by priority and used only when the screen list is empty.
        val cachedRoutes = settings.cachedRoutes.sortedBy { it.priority }
        val knownRoutes = _state.value.routes.ifEmpty { cachedRoutes }
        // Recently failed routes are skipped unless every route failed.
        val routes = knownRoutes.filter { route ->
            route.id !in RouteFailureStore.blockedIds(SystemClock.elapsedRealtime())
        }.ifEmpty { knownRoutes }
        // The selected route is kept if it is still a candidate. Otherwise the mobile_fallback
        // preference applies among routes not marked unavailable, and last comes the first route
        // eligible for automatic selection.
        val startRoute = _state.value.selectedRoute
            ?.takeIf { selected -> routes.any { it.id == selected.id } }
            ?: preferredRouteForCurrentNetwork(routes.filterNot { it.id in _state.value.unavailableRouteIds })
            ?: routes.firstOrNull { route -> route.isEligibleForAutomaticSelection() }

        val pendingUpdate = _state.value.appUpdate
        // A mandatory update blocks any start and returns the user to Home.
        if (pendingUpdate?.mandatory == true) {
            _state.update {
                it.copy(
                    message = "Сначала обновите приложение.",
                    status = ConnectionStatus.Disconnected,
                    tab = MainTab.Home,
                )
            }
            return
        }
        // Without the sing-box core nothing can start, so the status becomes CoreMissing instead
        // of Disconnected.
        if (!SingBoxBridge.isAvailable()) {
            recordTelemetry("mobile_vpn_failed", errorCode = "core_missing")
            _state.update {
                it.copy(
                    message = "Компонент VPN недоступен в этой сборке. Обновите приложение или обратитесь в поддержку.",
                    status = ConnectionStatus.CoreMissing,
                )
            }
            return
        }

        val selectedMode = _state.value.splitTunnelMode
        // Packages that are no longer installed are pruned from both settings and state before the
        // config is built.
        val selectedApps = installedSplitPackages(_state.value.splitTunnelPackages)
        if (selectedApps != _state.value.splitTunnelPackages) {
            settings.splitTunnelPackages = selectedApps
            _state.update {
                it.copy(
                    splitTunnelPackages = selectedApps,
                )
            }
        }

        // Include mode with no installed packages would tunnel nothing, so the user is sent to the
        // Apps tab. A running tunnel keeps its status.
        if (selectedMode == SplitTunnelMode.IncludeSelected && selectedApps.isEmpty()) {
            recordTelemetry("mobile_vpn_failed", errorCode = "split_tunnel_empty_include")
            _state.update {
                it.copy(
                    message = "Выберите приложения для VPN или переключите режим.",
                    status = if (VpnStateStore.isActive) it.status else ConnectionStatus.Disconnected,
                    tab = MainTab.Apps,
                )
            }
            return
        }

        val appContext = getApplication<Application>()
        // Config creation errors are recorded as config_validation and become a null config. A
        // null route also gives a null config.
        val config = startRoute?.let { route ->
            runCatching {
                configFactory.create(route, selectedMode, selectedApps)
            }.onFailure { error ->
                recordTelemetry(
                    eventType = "mobile_vpn_failed",
                    selectionReason = "config_validation",
                    errorCode = error.telemetryErrorCode(),
                )
            }.getOrNull()
        }
        if (config.isNullOrBlank()) {
            _state.update {
                it.copy(
                    message = if (startRoute == null) {
                        "Маршрут не выбран. Обновите список серверов."
                    } else {
                        "Этот маршрут несовместим с текущим VPN-core. Выберите другой сервер."
                    },
                    status = ConnectionStatus.Disconnected,
                )
            }
            // Only the missing-route case is recorded here, since a config failure was already
            // recorded above.
            if (startRoute == null) {
                recordTelemetry(
                    eventType = "mobile_vpn_failed",
                    errorCode = "route_config_missing",
                )
            }
            return
        }
        if (startRoute != null) {
            settings.selectedRouteId = startRoute.id
        }
        // Clearing the validated id and cancelling a running validation makes the next connected
        // report probe this start afresh.
        lastValidatedVpnRouteId = null
        vpnInternetValidationJob?.cancel()
        // The config and route details are persisted before the service starts, so they stay
        // stored whether or not the start succeeds.
        settings.lastVpnConfig = config
        settings.lastVpnRouteTitle = startRoute?.title ?: settings.lastVpnRouteTitle
        settings.lastVpnRouteId = startRoute?.id ?: settings.lastVpnRouteId
        settings.lastVpnRouteRegion = startRoute?.region ?: settings.lastVpnRouteRegion
        settings.lastVpnRouteKind = startRoute?.kind ?: settings.lastVpnRouteKind
        settings.lastVpnTransportId = startRoute?.let(VpnRoute::transportId) ?: settings.lastVpnTransportId
        _state.update {
            val route = startRoute ?: it.selectedRoute
            val visibleRoutes = it.routes.ifEmpty { cachedRoutes }
            it.copy(
                message = null,
                routes = visibleRoutes,
                selectedRoute = route,
                loading = false,
                status = ConnectionStatus.Checking,
            )
        }
        // This records a baseline internet probe before the tunnel exists, for comparison with
        // later failures.
        runInternetProbeTelemetry("before_vpn_start")
        val start = runCatching {
            val title = startRoute?.title ?: settings.lastVpnRouteTitle
            val routeId = startRoute?.id ?: settings.lastVpnRouteId
            val region = startRoute?.region ?: settings.lastVpnRouteRegion
            val kind = startRoute?.kind ?: settings.lastVpnRouteKind
            val routeTransportId = startRoute?.let(VpnRoute::transportId) ?: settings.lastVpnTransportId
            // The service is started as a foreground service with the config and the route
            // details. The fallbacks read values already written to settings above.
            ContextCompat.startForegroundService(
                appContext,
                SatrixVpnService.startIntent(
                    appContext,
                    config,
                    title,
                    routeId,
                    region,
                    kind,
                    routeTransportId,
                ),
            )
        }
        // A failing start is written both to VpnStateStore and to settings, so syncVpnStatus and
        // the next launch see Disconnected with the error text.
        start.exceptionOrNull()?.let { error ->
            VpnStateStore.update("disconnected", error.readableMessage())
            settings.lastVpnState = "disconnected"
            settings.lastVpnReason = error.readableMessage()
            _state.update {
                it.copy(
                    message = "Android не разрешил запустить VPN. Проверьте системное разрешение и повторите попытку.",
                    status = ConnectionStatus.Disconnected,
                )
            }
            recordTelemetry("mobile_vpn_failed", errorCode = error.telemetryErrorCode())
        }
        if (start.isSuccess) {
            // watchVpnState begins only when the service accepted the start intent.
            watchVpnState()
        }
    }

    /**
     * Called when the connection is known to be starting; polling begins so the status follows the
     * service.
     */
    fun markVpnConnecting() {
        _state.update { it.copy(message = null, status = ConnectionStatus.Checking) }
        watchVpnState()
    }

    /**
     * The denial is stored as the VPN reason, so later syncVpnStatus calls show it too.
     */
    fun onVpnPermissionDenied() {
        VpnStateStore.update("disconnected", "Разрешение VPN не выдано.")
        settings.lastVpnState = "disconnected"
        settings.lastVpnReason = "Разрешение VPN не выдано."
        _state.update {
            it.copy(
                message = "Без системного разрешения Android туннель запустить нельзя.",
                status = ConnectionStatus.Disconnected,
            )
        }
        recordTelemetry("mobile_vpn_failed", errorCode = "vpn_permission_denied")
    }

    /**
     * The stop intent goes through startService, and polling then reports Disconnected once the
     * service says so.
     */
    fun stopVpn() {
        val appContext = getApplication<Application>()
        appContext.startService(SatrixVpnService.stopIntent(appContext))
        _state.update {
            it.copy(
                message = "Отключаем туннель...",
            )
        }
        watchVpnState()
    }

    /**
     * Builds the device network report on IO, then probes control sites without the VPN. If no
     * site answers, the report is replaced by a summary saying baseline internet is down.
     */
    fun runDeviceDiagnostics(): Job = viewModelScope.launch {
        _state.update {
            it.copy(
                message = null,
                deviceDiagnosticsBusy = true,
            )
        }
        val report = withContext(Dispatchers.IO) {
            deviceNetworkReport()
        }
        val probes = internetProbe.probeDefaultSites()
        val reachable = probes.count { it.reachable }
        val enriched = if (reachable == 0) {
            report.copy(
                false,
                summary = "Базовый интернет не отвечает",
                findings = report.findings +
                    "Ни один контрольный сайт не ответил без привязки к серверу CALMETO.",
            )
        } else {
            report
        }
        _state.update {
            it.copy(
                deviceDiagnosticsBusy = false,
                deviceNetworkReport = enriched,
            )
        }
        // The first matching condition wins, in this order. For example, an unvalidated network
        // that also uses private DNS reports device_network_unvalidated only.
        val code = when {
            reachable == 0 -> "device_baseline_internet_unreachable"
            !report.validated -> "device_network_unvalidated"
            report.otherVpn -> "device_other_vpn_detected"
            report.privateDns -> "device_private_dns_active"
            !report.automaticTime -> "device_automatic_time_disabled"
            else -> null
        }
        recordTelemetry(
            eventType = "mobile_device_diagnostics_completed",
            metrics = MobileTelemetryMetrics(
                internetProbeOkCount = reachable,
                internetProbeFailedCount = probes.size - reachable,
                validatedNetwork = report.validated,
                captivePortal = report.captivePortal,
                privateDns = report.privateDns,
                hasIpv4 = report.hasIpv4,
                hasIpv6 = report.hasIpv6,
                networkMtu = report.mtu,
                otherVpn = report.otherVpn,
                automaticTime = report.automaticTime,
            ),
            errorCode = code,
        )
    }

    /**
     * Maps a service state string to the screen status and message, keeps the shown route in line
     * with the one the service runs, and starts tunnel validation the first time a route reports
     * connected.
     */
    fun onVpnStatus(state: String, reason: String?) {
        // The running route is looked up by settings.lastVpnRouteId, first in the screen list and
        // then in cached routes.
        val activeRoute = (_state.value.routes + settings.cachedRoutes)
            .firstOrNull { it.id == settings.lastVpnRouteId }
        _state.update {
            it.copy(
                unavailableRouteIds = RouteFailureStore.blockedIds(SystemClock.elapsedRealtime()),
                selectedRoute = if (
                    state in setOf("connecting", "verifying", "connected") &&
                    activeRoute != null
                ) {
                    activeRoute
                } else {
                    it.selectedRoute
                },
            )
        }
        // A route connected for the first time is checked through the tunnel; one whose internet
        // never answers is quarantined and left for the next route.
        if (state == "connected" && activeRoute != null && activeRoute.id != lastValidatedVpnRouteId &&
            vpnInternetValidationJob?.isActive != true && shouldRunProcessScopedVpnInternetProbe(settings.splitTunnelMode)
        ) {
            // For example, if route A connects but no site answers after the three tries, A is
            // marked failed, quarantined for ten minutes, and the next route by priority becomes
            // selected and is started.
            vpnInternetValidationJob = viewModelScope.launch {
                if (validateVpnRouteInternet(internetProbe)) {
                    lastValidatedVpnRouteId = activeRoute.id
                    RouteFailureStore.success(activeRoute.id)
                    return@launch
                }
                RouteFailureStore.fail(activeRoute.id, SystemClock.elapsedRealtime())
                quarantineRoute(activeRoute)
                val next = nextFailoverRoute(activeRoute.id) ?: return@launch
                _state.update { it.copy(selectedRoute = next) }
                startVpn()
            }
        }
        // Probe telemetry runs only once per change of the VPN state.
        if (state != lastTelemetryVpnState) {
            lastTelemetryVpnState = state
            when (state) {
                "disconnected" -> {
                    if (!reason.isNullOrBlank()) {
                        runInternetProbeTelemetry("vpn_failed")
                    }
                }
                "core_missing" -> {
                    runInternetProbeTelemetry("vpn_failed")
                }
            }
        }
        // Unknown state strings count as Disconnected and show the given reason. Connecting and
        // verifying both map to Checking.
        _state.update {
            it.copy(
                status = when (state) {
                    "connecting" -> ConnectionStatus.Checking
                    "verifying" -> ConnectionStatus.Checking
                    "connected" -> ConnectionStatus.Connected
                    "disconnected" -> ConnectionStatus.Disconnected
                    "paused" -> ConnectionStatus.Paused
                    "core_missing" -> ConnectionStatus.CoreMissing
                    else -> ConnectionStatus.Disconnected
                },
                message = when (state) {
                    "connecting" -> null
                    "verifying" -> "Проверяем интернет через VPN…"
                    "connected" -> null
                    "paused" -> null
                    "core_missing" -> reason
                    "disconnected" -> reason
                    else -> reason
                },
            )
        }
    }

    fun loadSupportChat(showLoading: Boolean = false): Job {
        // The auth snapshot is taken when the call is made, so a reply that arrives after logout
        // can be discarded by runLoadSupportChat.
        val request = captureAuthRequest()
        return viewModelScope.launch { runLoadSupportChat(request, showLoading) }
    }

    fun sendSupport(): Job {
        val request = captureAuthRequest()
        // The support text and other fields are taken from this state snapshot, so typing after
        // the send does not change the message being sent.
        val current = _state.value
        return viewModelScope.launch { sendSupportMessage(request, current) }
    }

    /**
     * The token is read first because clearing the session wipes it. The VPN is stopped, local
     * data is cleared, and only then is the server logout sent with the saved token, as best
     * effort.
     */
    fun logout() {
        val token = settings.sessionToken.orEmpty()
        authTransitionInProgress = true
        telegramLoginFlow.invalidate()
        discardPendingTelegramSession()
        getApplication<Application>().let { context ->
            runCatching { context.startService(SatrixVpnService.stopIntent(context)) }
        }
        // If the local session cannot be cleared, clearSessionSafely has already shown its
        // message, and logout stops without resetting the screen.
        if (!clearSessionSafely()) return
        settings.clearVpnRuntime()
        VpnStateStore.update("disconnected")
        // The screen resets to a fresh state that keeps only the base URL, preferences,
        // split-tunnel choices and the installed app list.
        _state.update {
            MainUiState(
                false,
                false,
                baseUrl = settings.baseUrl,
                message = "Вы вышли из приложения.",
                autoMobileRouteEnabled = settings.autoMobileRouteEnabled,
                appearance = settings.appearance,
                installedApps = _state.value.installedApps,
                splitTunnelMode = settings.splitTunnelMode,
                splitTunnelPackages = settings.splitTunnelPackages,
            )
        }
        if (token.isNotBlank()) {
            viewModelScope.launch { runCatching { api.logoutWithSessionToken(token) } }
        }
    }

    /**
     * Protocol errors get a fixed text. HTTP errors prefer the server's user message and otherwise
     * show the status code. Any other error shows its own message or, if it has none, its class
     * name.
     */
    internal fun Throwable.readableMessage(): String = when (this) {
        is ApiProtocolException -> "Сервер вернул некорректный ответ. Повторите попытку позже."
        is ApiHttpException -> userMessage?.takeIf { it.isNotBlank() }
            ?: "Сервер временно недоступен (HTTP ${statusCode})."
        else -> message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
    }

    /**
     * This is the sign-in variant. Server texts are cut to 300 characters, and any non-API error
     * gets a network hint instead of its raw message.
     */
    private fun Throwable.authReadableMessage(): String {
        if (this is ApiProtocolException) {
            return "Сервер вернул некорректный ответ. Повторите вход позже."
        }
        if (this is ApiHttpException) {
            return userMessage?.takeIf { it.isNotBlank() }?.take(300)
                ?: "Не удалось проверить вход (HTTP $statusCode)."
        }
        return "Не удалось проверить вход. Проверьте сеть и повторите попытку."
    }

    internal fun Throwable.isAuthInvalid(): Boolean =
        this is ApiHttpException && statusCode in 401..403

    /**
     * Invalidates sign-in flows, drops any pending Telegram session and clears stored session
     * data. On success, user, route and route list are emptied. On failure, the transition flag
     * stays set and an error message is shown.
     */
    internal fun clearSessionSafely(): Boolean {
        authTransitionInProgress = true
        telegramLoginFlow.invalidate()
        discardPendingTelegramSession()
        val cleared = settings.clearSession()
        if (cleared) {
            authTransitionInProgress = false
            _state.update {
                it.copy(
                    loading = false,
                    user = null,
                    selectedRoute = null,
                    routes = emptyList(),
                )
            }
        } else {
            _state.update {
                it.copy(
                    loading = false,
                    message = LOCAL_SESSION_CLEAR_FAILED_MESSAGE,
                )
            }
        }
        return cleared
    }

    /**
     * Returns null during an auth transition, or when a session is required but none is stored.
     * Otherwise it pairs the guard's generation with the token present now.
     */
    private fun captureAuthRequest(requireSession: Boolean = true): AuthRequestSnapshot? {
        if (authTransitionInProgress) return null
        val sessionAtStart = settings.sessionToken?.takeIf { it.isNotBlank() }
        if (requireSession && sessionAtStart == null) return null
        return AuthRequestSnapshot(
            generation = telegramLoginFlow.generationSnapshot(),
            sessionToken = sessionAtStart
        )
    }

    /**
     * Asks the guard whether both the generation and the token captured in the snapshot still
     * match the current state.
     */
    internal fun isAuthRequestCurrent(snapshot: AuthRequestSnapshot): Boolean =
        telegramLoginFlow.isSessionSnapshotCurrent(
            snapshot.generation,
            snapshot.sessionToken,
            settings.sessionToken?.takeIf { it.isNotBlank() }
        )

    /**
     * Either a stored token or a user on screen counts as signed in, including the startup
     * placeholder user.
     */
    private fun hasAuthenticatedAccount(): Boolean =
        !settings.sessionToken.isNullOrBlank() || _state.value.user != null

    /**
     * The route request sends the network kind, carrier label and device label, so the server can
     * tailor the route bundle to them.
     */
    internal suspend fun loadVpnRoutes(sessionToken: String): RouteBundleResponse =
        api.routes(
            _state.value.networkKind.name.lowercase(),
            detectCarrierLabel(getApplication()),
            _state.value.user?.deviceLabel,
            sessionToken
        )

    /**
     * Shown only at startup, when a session token exists but no profile was cached.
     */
    internal fun placeholderUser(): MobileUser =
        MobileUser(
            id = 0L,
            displayName = "CALMETO",
            authSource = "cached"
        )

    /**
     * Reads settings and detectNetworkKind directly, because it runs inside the _state
     * initializer. The order is mobile_fallback on mobile with auto enabled, then the saved route,
     * then the first eligible unquarantined route, then any eligible route.
     */
    internal fun selectInitialRoute(routes: List<VpnRoute>): VpnRoute? {
        if (settings.autoMobileRouteEnabled && detectNetworkKind() == NetworkKind.Mobile) {
            routes.firstOrNull { it.kind == "mobile_fallback" && !it.isQuarantined() }?.let { return it }
        }
        settings.selectedRouteId
            ?.let { selectedId -> routes.firstOrNull { it.id == selectedId && !it.isQuarantined() } }
            ?.let { return it }
        return routes.firstOrNull { it.isEligibleForAutomaticSelection() && !it.isQuarantined() }
            ?: routes.firstOrNull { it.isEligibleForAutomaticSelection() }
    }

    /**
     * Used when a new route list arrives. The mobile preference comes first, then the currently
     * shown route, then the saved id, then eligible routes, skipping quarantined ones until the
     * last fallback.
     */
    internal fun resolveSelectedRoute(routes: List<VpnRoute>, current: VpnRoute?): VpnRoute? {
        preferredRouteForCurrentNetwork(routes)?.let { return it }
        current?.id?.let { currentId ->
            routes.firstOrNull { it.id == currentId && !it.isQuarantined() }?.let { return it }
        }
        settings.selectedRouteId?.let { selectedId ->
            routes.firstOrNull { it.id == selectedId && !it.isQuarantined() }?.let { return it }
        }
        return routes.firstOrNull { it.isEligibleForAutomaticSelection() && !it.isQuarantined() }
            ?: routes.firstOrNull { it.isEligibleForAutomaticSelection() }
    }

    /**
     * Returns null unless auto mode is on and the device is on mobile data. Then it returns the
     * first unquarantined mobile_fallback route in list order.
     */
    internal fun preferredRouteForCurrentNetwork(routes: List<VpnRoute>): VpnRoute? {
        val current = _state.value
        if (!current.autoMobileRouteEnabled || current.networkKind != NetworkKind.Mobile) return null
        return routes.firstOrNull { it.kind == "mobile_fallback" && !it.isQuarantined() }
    }

    // An expired quarantine entry is dropped on lookup.
    internal fun isQuarantined(route: VpnRoute): Boolean = route.isQuarantined()

    /**
     * For example, a route quarantined at 1,000,000 ms is blocked until 1,600,000 ms. The lookup
     * at 1,600,000 removes the entry and returns false.
     */
    private fun VpnRoute.isQuarantined(nowMs: Long = SystemClock.elapsedRealtime()): Boolean {
        val until = routeQuarantineUntilMs[id] ?: return false
        if (until <= nowMs) {
            routeQuarantineUntilMs.remove(id)
            return false
        }
        return true
    }

    private fun quarantineRoute(route: VpnRoute) {
        // Deadlines use elapsedRealtime, so changes to the wall clock do not shorten or extend a
        // quarantine.
        routeQuarantineUntilMs[route.id] = SystemClock.elapsedRealtime() + ROUTE_QUARANTINE_MS
    }

    /**
     * Excludes the failed route, ineligible routes and quarantined ones, sorted by priority. The
     * mobile preference comes first, then the first route that is not mobile_fallback, then any
     * remaining candidate.
     */
    private fun nextFailoverRoute(excludeRouteId: String): VpnRoute? {
        val source = _state.value.routes.ifEmpty { settings.cachedRoutes.sortedBy { it.priority } }
        val candidates = source
            .filter { it.id != excludeRouteId && it.isEligibleForAutomaticSelection() && !it.isQuarantined() }
            .sortedBy { it.priority }
        return preferredRouteForCurrentNetwork(candidates)
            ?: candidates.firstOrNull { it.kind != "mobile_fallback" }
            ?: candidates.firstOrNull { it.isEligibleForAutomaticSelection() }
    }

    /**
     * Stores the config the next start would use. A null route clears it. Packages no longer
     * installed are pruned. An empty include set stores no config but keeps the route details. A
     * factory error stores null.
     */
    internal fun persistCurrentVpnConfig(
        route: VpnRoute? = _state.value.selectedRoute,
        nextMode: SplitTunnelMode = settings.splitTunnelMode,
        nextPackages: Set<String> = settings.splitTunnelPackages
    ) {
        if (route == null) {
            settings.lastVpnConfig = null
            return
        }
        val installedPackages = installedSplitPackages(nextPackages)
        if (installedPackages != nextPackages) {
            settings.splitTunnelPackages = installedPackages
        }
        if (nextMode == SplitTunnelMode.IncludeSelected && installedPackages.isEmpty()) {
            settings.lastVpnConfig = null
            settings.lastVpnRouteTitle = route.title
            settings.lastVpnRouteId = route.id
            settings.lastVpnRouteRegion = route.region
            settings.lastVpnRouteKind = route.kind
            settings.lastVpnTransportId = route.transportId()
            return
        }
        settings.lastVpnConfig = runCatching {
            configFactory.create(route, nextMode, installedPackages)
        }.getOrNull()
        settings.lastVpnRouteTitle = route.title
        settings.lastVpnRouteId = route.id
        settings.lastVpnRouteRegion = route.region
        settings.lastVpnRouteKind = route.kind
        settings.lastVpnTransportId = route.transportId()
    }

    /**
     * getPackageInfo throws for packages that are missing, so runCatching keeps only installed
     * ones. API 33 and newer use the PackageInfoFlags overload.
     */
    private fun installedSplitPackages(packages: Set<String>): Set<String> {
        if (packages.isEmpty()) return emptySet()
        val manager = getApplication<Application>().packageManager
        return packages.filter { packageName ->
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    manager.getPackageInfo(packageName, 0)
                }
            }.isSuccess
        }.toSet()
    }

    /**
     * For example, ExcludeSelected with 2 packages and needsApply gives the exclusion text with 2
     * followed by the apply hint. An empty include set asks the user to pick apps.
     */
    private fun splitTunnelMessage(
        mode: SplitTunnelMode,
        packages: Set<String>,
        needsApply: Boolean
    ): String {
        val base = when (mode) {
            SplitTunnelMode.All -> "VPN будет включён для всех приложений."
            SplitTunnelMode.IncludeSelected ->
                if (packages.isEmpty()) {
                    "Выберите приложения, которые должны идти через VPN."
                } else {
                    "Через VPN пойдут выбранные приложения: ${packages.size}."
                }
            SplitTunnelMode.ExcludeSelected ->
                if (packages.isEmpty()) {
                    "Исключений нет: VPN будет включён для всех приложений."
                } else {
                    "Выбранные приложения пойдут без VPN: ${packages.size}."
                }
        }
        return if (needsApply) "$base Нажмите «Применить»." else base
    }

    /**
     * Lists launcher activities rather than all packages, leaves out this app, falls back to the
     * package name for blank labels, removes duplicate packages and sorts by lowercase label, then
     * by package name.
     */
    internal fun queryInstalledApps(): List<InstalledApp> {
        val app = getApplication<Application>()
        val pm = app.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val resolved = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(launcherIntent, 0)
            }
        }.getOrDefault(emptyList())
        return resolved
            .mapNotNull { resolveInfo ->
                runCatching {
                    val packageName = resolveInfo.activityInfo?.packageName
                        ?: return@runCatching null
                    if (packageName == app.packageName) return@runCatching null
                    val label = resolveInfo.loadLabel(pm)?.toString()
                        ?.takeIf { it.isNotBlank() }
                        ?: packageName
                    InstalledApp(packageName = packageName, label = label)
                }.getOrNull()
            }
            .distinctBy { it.packageName }
            .sortedWith(
                compareBy<InstalledApp> { it.label.lowercase() }
                    .thenBy { it.packageName }
            )
    }

    /**
     * Does nothing while a tunnel is active, when the preference gives no route, or when that
     * route is already selected. Otherwise it stores and persists the preferred route and records
     * the auto switch.
     */
    internal fun applyAutomaticMobileRoute(restartIfConnected: Boolean) {
        if (VpnStateStore.isActive) return
        val current = _state.value
        val preferred = preferredRouteForCurrentNetwork(current.routes) ?: return
        if (current.selectedRoute?.id == preferred.id) return

        val shouldRestart = restartIfConnected && current.status == ConnectionStatus.Connected
        settings.selectedRouteId = preferred.id
        persistCurrentVpnConfig(preferred)
        _state.update {
            it.copy(
                selectedRoute = preferred,
                status = if (shouldRestart) ConnectionStatus.Checking else it.status,
                message = "Мобильная сеть: выбран резервный маршрут."
            )
        }
        recordTelemetry("mobile_auto_lte_applied", selectionReason = "network_mobile")
        if (shouldRestart) {
            startVpn()
        }
    }

    /**
     * Only networks with internet capability are tracked. If registration throws, it is ignored,
     * and no network callbacks arrive.
     */
    private fun registerNetworkCallback() {
        runCatching {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }
    }

    /**
     * Each callback cancels the pending job, so a burst settles into one run 500 ms after the last
     * event. That run updates the network kind, may record telemetry, re-probes routes and may
     * switch to the mobile route.
     */
    private fun onNetworkChanged() {
        networkChangeJob?.cancel()
        networkChangeJob = viewModelScope.launch {
            // Debounce bursts of network callbacks.
            delay(NETWORK_CHANGE_DEBOUNCE_MS)
            val nextKind = detectNetworkKind()
            if (nextKind != _state.value.networkKind) {
                // A change of network kind tells RouteFailureStore, since failures seen on the old
                // network may not apply to the new one.
                RouteFailureStore.networkChanged()
            }
            _state.update { it.copy(networkKind = nextKind) }
            val now = SystemClock.elapsedRealtime()
            // Telemetry is sent on a kind change, or when six hours have passed since the last
            // event. For example, repeated Wi-Fi callbacks within an hour record only once.
            if (nextKind != lastNetworkTelemetryKind || now - lastNetworkTelemetryAtMs >= NETWORK_CHANGE_TELEMETRY_INTERVAL_MS) {
                lastNetworkTelemetryKind = nextKind
                lastNetworkTelemetryAtMs = now
                recordTelemetry(eventType = "mobile_network_changed", selectionReason = nextKind.name.lowercase())
                flushTelemetry()
            }
            refreshRouteReachability()
            if (!VpnStateStore.isActive) {
                applyAutomaticMobileRoute(restartIfConnected = false)
            }
        }
    }

    // Prefers validated Wi-Fi, then validated cellular, then any Wi-Fi, then any cellular.
    private fun detectNetworkKind(): NetworkKind {
        // VPN transports are left out so the app's own tunnel does not count as the device
        // network. For example, validated cellular plus unvalidated Wi-Fi gives Mobile.
        val usableNetworks = connectivityManager.allNetworks
            .mapNotNull { network ->
                connectivityManager.getNetworkCapabilities(network)
            }
            .filter { capabilities ->
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        if (usableNetworks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }) {
            return NetworkKind.Wifi
        }
        if (usableNetworks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }) {
            return NetworkKind.Mobile
        }
        if (usableNetworks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }) {
            return NetworkKind.Wifi
        }
        if (usableNetworks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) }) {
            return NetworkKind.Mobile
        }
        return if (usableNetworks.isNotEmpty()) NetworkKind.Other else NetworkKind.Unknown
    }

    /**
     * The event is built synchronously from the current state, so it describes the route and
     * network at call time. Storing it and refreshing the queue counters happen later in a
     * coroutine.
     */
    internal fun recordTelemetry(
        eventType: String,
        selectionReason: String? = null,
        metrics: MobileTelemetryMetrics? = null,
        errorCode: String? = null
    ) {
        val current = _state.value
        val route = current.selectedRoute
        val event = telemetry.event(
            eventType = eventType,
            networkKind = current.networkKind.name.lowercase(),
            routeId = route?.id,
            routeRegion = route?.region,
            routeKind = route?.kind,
            transportId = route?.transportId(),
            selectionReason = selectionReason,
            splitTunnelMode = current.splitTunnelMode.name,
            selectedAppCount = current.splitTunnelPackages.size,
            metrics = metrics,
            errorCode = errorCode
        )
        viewModelScope.launch {
            telemetry.record(event)
            _state.update {
                it.copy(
                    telemetryQueueSize = telemetry.queueSize(),
                    telemetryLastDeliveredAtMs = telemetry.lastDeliveredAtMs()
                )
            }
        }
    }

    /**
     * Probes the default sites and, only when at least one answers, takes a downlink sample. The
     * result is recorded as a completed or failed probe event, with route and network read after
     * the probes finish.
     */
    private fun runInternetProbeTelemetry(selectionReason: String) {
        viewModelScope.launch {
            val probes = internetProbe.probeDefaultSites()
            val reachableCount = probes.count { it.reachable }
            val downlink = if (reachableCount > 0) internetProbe.probeDownlinkSample() else null
            val current = _state.value
            val route = current.selectedRoute
            telemetry.record(
                telemetry.event(
                    eventType = if (reachableCount == 0) "mobile_internet_probe_failed" else "mobile_internet_probe_completed",
                    networkKind = current.networkKind.name.lowercase(Locale.ROOT),
                    routeId = route?.id,
                    routeRegion = route?.region,
                    routeKind = route?.kind,
                    transportId = route?.transportId(),
                    selectionReason = selectionReason,
                    splitTunnelMode = current.splitTunnelMode.name,
                    selectedAppCount = current.splitTunnelPackages.size,
                    metrics = probes.toTelemetryMetrics(downlink),
                    errorCode = if (reachableCount == 0) "baseline_internet_unreachable" else null
                )
            )
        }
    }

    /**
     * The flush runs in the background, and the queue counters on screen are refreshed when it
     * returns.
     */
    private fun flushTelemetry() {
        viewModelScope.launch {
            telemetry.flush()
            _state.update {
                it.copy(
                    telemetryQueueSize = telemetry.queueSize(),
                    telemetryLastDeliveredAtMs = telemetry.lastDeliveredAtMs()
                )
            }
        }
    }

    /**
     * Requires a session, sends device and network details taken now, and applies the response
     * only while the session is still current. Messages the current user dismissed are filtered
     * out before notifying and showing.
     */
    internal fun loadAdminMessages() {
        val request = captureAuthRequest() ?: return
        val snapshot = _state.value
        viewModelScope.launch {
            if (!isAuthRequestCurrent(request)) return@launch
            // Отмену корутины пробрасываем, прочие ошибки попадают в Result.
            val result = try {
                Result.success(
                    api.adminMessages(
                        deviceInstallId = settings.deviceInstallId,
                        appVersion = BuildConfig.VERSION_NAME,
                        networkKind = snapshot.networkKind.name.lowercase(Locale.ROOT),
                        operator = detectCarrierLabel(getApplication<Application>()),
                        device = snapshot.user?.deviceLabel,
                        sessionToken = request.sessionToken!!
                    )
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            if (!isAuthRequestCurrent(request)) return@launch
            result.onSuccess { response ->
                if (!response.ok) return@onSuccess
                // Without a user on screen, messages are not shown, since dismissals are stored
                // per user id.
                val user = _state.value.user ?: return@onSuccess
                val userId = user.id
                val visibleMessages = AdminNoticePolicy.visible(
                    messages = response.messages,
                    dismissed = settings.dismissedAdminNoticeIds(userId)
                )
                adminMessageNotifier.showNew(visibleMessages)
                _state.update {
                    it.copy(adminMessages = visibleMessages)
                }
                // Telemetry counts any non-empty server response, even when every message was
                // already dismissed.
                if (response.messages.isNotEmpty()) {
                    recordTelemetry(
                        "mobile_admin_messages_loaded",
                    )
                }
            }.onFailure { error ->
                if (!error.isAuthInvalid()) {
                    recordBackgroundFailureTelemetry("mobile_admin_messages_failed", error.telemetryErrorCode())
                }
            }
        }
    }

    /**
     * Only a message on screen that AdminNoticePolicy allows may be dismissed. The dismissal is
     * stored per user, and the state is left alone if a different user is on screen by the time
     * the update runs.
     */
    fun dismissAdminMessage(messageId: Long) {
        val current = _state.value
        val userId = current.user?.id ?: return
        val message = current.adminMessages.firstOrNull { it.id == messageId } ?: return
        if (!AdminNoticePolicy.canDismiss(message)) return
        settings.dismissAdminNotice(userId, messageId)
        adminMessageNotifier.dismiss(messageId)
        _state.update { state ->
            if (state.user?.id != userId) return@update state
            state.copy(adminMessages = state.adminMessages.filterNot { it.id == messageId })
        }
    }

    /**
     * One pass per minute: re-probe routes, check for updates on their interval, and, with a
     * session, reload admin messages and routes on theirs, plus the support chat while its tab is
     * open.
     */
    private fun startAdminMessagePolling() {
        adminMessagePollingJob?.cancel()
        adminMessagePollingJob = viewModelScope.launch {
            // Interval timestamps are local to this loop, so restarting the polling starts them
            // from zero again.
            var lastAdminMessagesRefreshAt = 0L
            var lastUpdateCheckAt = 0L

            // Первый опрос выполняется только после одного тика ожидания.
            delay(LIVE_POLL_TICK_MS)

            while (true) {
                val nowMs = SystemClock.elapsedRealtime()
                refreshRouteReachability()
                if (nowMs - lastUpdateCheckAt >= BACKGROUND_UPDATE_CHECK_INTERVAL_MS) {
                    checkAppUpdate()
                    lastUpdateCheckAt = nowMs
                }
                val hasSession = !settings.sessionToken.isNullOrBlank()
                if (hasSession) {
                    if (nowMs - lastAdminMessagesRefreshAt >= ADMIN_MESSAGE_REFRESH_INTERVAL_MS) {
                        loadAdminMessages()
                        // Routes are not reloaded while a connection is being checked, so the
                        // route list does not change under a start in progress.
                        val currentStatus = _state.value.status
                        if (currentStatus != ConnectionStatus.Checking) {
                            loadRoutes()
                        }
                        lastAdminMessagesRefreshAt = nowMs
                    }
                    if (_state.value.tab == MainTab.Support) loadSupportChat()
                }
                delay(LIVE_POLL_TICK_MS)
            }
        }
    }

    /**
     * Mandatory updates cannot be dismissed. An optional one is hidden by remembering its version
     * code, so later checks skip that version.
     */
    fun dismissOptionalUpdate() {
        val update = _state.value.appUpdate ?: return
        if (update.mandatory) return
        settings.dismissedUpdateVersionCode = update.release?.versionCode
        _state.update { it.copy(appUpdate = null, updateCheckMessage = null) }
    }

    /**
     * Ignored while a download runs. Choosing to install clears any remembered dismissal.
     */
    fun downloadAndInstallUpdate() {
        val update = _state.value.appUpdate ?: return
        val release = update.release ?: return
        if (_state.value.updateBusy) return
        settings.dismissedUpdateVersionCode = null
        downloadUpdate(release)
    }

    /**
     * Downloads and verifies the release through ApkUpdater, mirroring progress on screen. On
     * success, the pending release id and version code are stored so the next launch can report
     * the finished update.
     */
    private fun downloadUpdate(release: AppReleaseInfo) {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    message = null,
                    updateBusy = true,
                    updateDownload = UpdateDownloadUiState(
                        stage = UpdateDownloadStage.Connecting,
                        totalBytes = release.sizeBytes,
                    ),
                    updateApkPath = null,
                )
            }
            sendUpdateEvent(release, "download_started")
            try {
                val file = ApkUpdater.download(getApplication(), release) { bytes, total ->
                    _state.update {
                        it.copy(
                            updateDownload = UpdateDownloadUiState(
                                // Once every byte has arrived the file is being verified.
                                stage = if (total != null && bytes == total) UpdateDownloadStage.Verifying
                                else UpdateDownloadStage.Downloading,
                                downloadedBytes = bytes,
                                totalBytes = total,
                            ),
                        )
                    }
                }
                // Pending ids are saved only after the file downloaded and passed verification, so
                // a failed download is not later reported as updated.
                settings.pendingUpdateReleaseId = release.id
                settings.pendingUpdateVersionCode = release.versionCode
                sendUpdateEvent(release, "download_finished")
                _state.update {
                    it.copy(
                        updateBusy = false,
                        updateDownload = UpdateDownloadUiState(stage = UpdateDownloadStage.AwaitingConfirmation),
                        message = "Обновление проверено. Подтвердите установку в окне Android.",
                        updateApkPath = file.path,
                    )
                }
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                // The failure is reported to the update event endpoint with a telemetry error
                // code, and the progress panel is cleared.
                sendUpdateEvent(release, "download_failed", err.telemetryErrorCode())
                _state.update {
                    it.copy(
                        updateBusy = false,
                        updateDownload = null,
                        message = "Не удалось скачать или проверить обновление. Проверьте интернет и повторите попытку.",
                    )
                }
            }
        }
    }

    fun onUpdateInstallerOpened() {
        val current = _state.value
        // The event refers to the release currently offered, and nothing is sent if no update is
        // shown.
        sendUpdateEvent(current.appUpdate?.release, "install_started")
    }

    /**
     * Clearing the path and progress lets the user start the download again.
     */
    fun discardPreparedUpdate() {
        _state.update { it.copy(updateApkPath = null, updateDownload = null) }
    }

    /**
     * Only one check runs at a time. A manual check clears any dismissal first, shows its outcome
     * as a message, and reports the current build, device class and architecture.
     */
    fun checkAppUpdate(manual: Boolean = false) {
        if (appUpdateCheckJob?.isActive == true) return
        val snapshot = captureAuthRequest(requireSession = false) ?: return
        if (manual) settings.dismissedUpdateVersionCode = null
        _state.update { it.copy(updateChecking = true, updateCheckMessage = null) }
        appUpdateCheckJob = viewModelScope.launch {
            if (!isAuthRequestCurrent(snapshot)) return@launch
            val requestState = _state.value
            val result = try {
                Result.success(
                    api.appUpdateCheck(
                        body = AppUpdateCheckBody(
                            platform = "android",
                            versionName = BuildConfig.VERSION_NAME,
                            versionCode = BuildConfig.VERSION_CODE,
                            buildNumber = BuildConfig.VERSION_CODE,
                            channel = BuildConfig.RELEASE_CHANNEL,
                            deviceInstallId = settings.deviceInstallId,
                            runtime = "android_sing_box",
                            capabilities = listOf(
                                "vpn_tunnel", "route_probe",
                                "scheduled_full_diagnostics", "exact_connection_sessions",
                                "durable_connection_sessions",
                                "telemetry", "admin_messages",
                                "app_updates", "in_app_apk_update",
                                "qr_login_approval",
                            ),
                            architecture = Build.SUPPORTED_ABIS.firstOrNull()?.takeIf { it in setOf("arm64-v8a", "armeabi-v7a", "x86_64") } ?: "universal",
                            deviceClass = if (getApplication<Application>().resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone",
                            lastSuccessfulRouteId = requestState.selectedRoute?.id,
                        ),
                        sessionToken = snapshot.sessionToken,
                    )
                )
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                Result.failure(err)
            }
            // The spinner is cleared before the currency check, so a check that became stale still
            // stops showing progress.
            _state.update { it.copy(updateChecking = false) }
            if (!isAuthRequestCurrent(snapshot)) return@launch
            result.onSuccess { response ->
                if (!response.ok) {
                    if (manual) _state.update { it.copy(updateCheckMessage = "Не удалось проверить обновления. Повторите попытку.") }
                    recordBackgroundFailureTelemetry("mobile_update_check_failed", response.error?.take(80) ?: "update_check_rejected")
                    return@onSuccess
                }
                var info: AppUpdateInfo? = response.update
                // An offered release must pass ApkUpdater.validateRelease. If it throws, the
                // update is dropped as if none were available.
                if (info?.updateAvailable == true && info.release != null) {
                    val safeRelease = runCatching {
                        ApkUpdater.validateRelease(getApplication(), response.update.release!!)
                    }.isSuccess
                    if (!safeRelease) info = null
                } else {
                    info = null
                }
                val dismissed = settings.dismissedUpdateVersionCode
                // An update is shown when it is mandatory, or when its version code differs from
                // the dismissed one. For example, dismissing 120 hides 120 but shows 121.
                val visible = info?.takeIf { it.updateAvailable && (it.mandatory || it.release?.versionCode != dismissed) }
                if (info?.mandatory == true) settings.dismissedUpdateVersionCode = null
                _state.update {
                    it.copy(
                        appUpdate = visible,
                        updateApkPath = it.updateApkPath.takeIf { _ -> it.appUpdate?.release?.id == visible?.release?.id },
                        updateCheckMessage = if (manual && info == null) "Установлена последняя версия." else null,
                    )
                }
                if (visible != null && visible.release?.id != lastUpdateShownReleaseId) {
                    lastUpdateShownReleaseId = visible.release?.id
                    sendUpdateEvent(visible.release, "shown")
                }
                recordTelemetry("mobile_update_check_completed", response.update.state)
            }.onFailure { err ->
                if (manual) _state.update { it.copy(updateCheckMessage = "Проверка недоступна. Проверьте интернет и повторите попытку.") }
                val code = err.telemetryErrorCode()
                recordBackgroundFailureTelemetry("mobile_update_check_failed", code)
            }
        }
    }

    /**
     * For example, a second mobile_update_check_failed with http_503 inside six hours is dropped,
     * while http_500 is still reported.
     */
    private fun recordBackgroundFailureTelemetry(eventType: String, errorCode: String) {
        val key = "$eventType:$errorCode"
        val now = SystemClock.elapsedRealtime()
        val last = lastBackgroundFailureTelemetryAtMs[key]
        // The same failure is reported at most once every six hours.
        if (last != null && now - last < BACKGROUND_FAILURE_TELEMETRY_INTERVAL_MS) return
        lastBackgroundFailureTelemetryAtMs[key] = now
        recordTelemetry(eventType, errorCode = errorCode)
    }

    /**
     * Nothing is sent without a release.
     */
    private fun sendUpdateEvent(
        release: AppReleaseInfo?,
        event: String,
        errorCategory: String? = null
    ) {
        if (release == null) return
        sendUpdateEvent(release.id, event, errorCategory)
    }

    /**
     * Sends an update lifecycle event without requiring a session. Errors are ignored, and the
     * pending update ids are cleared only when the caller asks for it and the server answered ok.
     */
    private fun sendUpdateEvent(
        releaseId: Long?,
        event: String,
        errorCategory: String? = null,
        clearPendingOnSuccess: Boolean = false
    ) {
        val snapshot = captureAuthRequest(requireSession = false) ?: return
        viewModelScope.launch {
            if (!isAuthRequestCurrent(snapshot)) return@launch
            val response = try {
                api.appUpdateEvent(
                    AppUpdateEventBody(
                        deviceInstallId = settings.deviceInstallId,
                        releaseId = releaseId,
                        event = event,
                        errorCategory = errorCategory,
                        versionName = BuildConfig.VERSION_NAME,
                        versionCode = BuildConfig.VERSION_CODE
                    ),
                    snapshot.sessionToken
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return@launch
            }
            if (!isAuthRequestCurrent(snapshot)) return@launch
            if (response.ok && clearPendingOnSuccess) {
                settings.pendingUpdateReleaseId = null
                settings.pendingUpdateVersionCode = null
            }
        }
    }

    private fun reportCompletedManagedUpdate() {
        val expectedBuild = settings.pendingUpdateVersionCode ?: return
        // VERSION_CODE is the running build. A pending version code above it means the update is not
        // installed yet, so nothing is reported and the pending ids stay stored.
        if (BuildConfig.VERSION_CODE < expectedBuild) return
        // The pending ids are cleared only after the server accepts the event, so a failed report
        // is retried on a later launch.
        sendUpdateEvent(
            releaseId = settings.pendingUpdateReleaseId,
            event = "updated",
            clearPendingOnSuccess = true
        )
    }

    /**
     * Restarting cancels the previous watcher. It polls once a second for 125 ticks, about two
     * minutes, and if the status is still Checking it tells the service that validation failed and
     * records a timeout.
     */
    private fun watchVpnState() {
        vpnStateMonitorJob?.cancel()
        vpnStateMonitorJob = viewModelScope.launch {
            repeat(125) {
                delay(1000)
                syncVpnStatus()
            }
            if (_state.value.status == ConnectionStatus.Checking) {
                getApplication<Application>().startService(
                    SatrixVpnService.validationFailedIntent(
                        getApplication(),
                        "VPN-core не подтвердил запуск вовремя."
                    )
                )
                _state.update {
                    it.copy(
                        status = ConnectionStatus.Disconnected,
                        message = "VPN-core не подтвердил запуск вовремя."
                    )
                }
                recordTelemetry(
                    eventType = "mobile_vpn_failed",
                    errorCode = "vpn_start_timeout"
                )
            }
        }
    }

    /**
     * Sign-in state is invalidated and the pending session dropped before super.onCleared. The
     * owned jobs are then cancelled and the network callback unregistered, with any error from
     * unregistering ignored.
     */
    override fun onCleared() {
        telegramLoginFlow.invalidate()
        pendingTelegramReviewTimeoutJob?.cancel()
        pendingTelegramSession = null
        super.onCleared()
        automaticProbeJob?.cancel()
        vpnStateMonitorJob?.cancel()
        vpnInternetValidationJob?.cancel()
        adminMessagePollingJob?.cancel()
        appUpdateCheckJob?.cancel()
        networkChangeJob?.cancel()
        runCatching {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }
}

/**
 * Update links must start with this raw path prefix.
 */
private const val TRUSTED_UPDATE_PATH_PREFIX = "/downloads/app-releases/android/"

/**
 * The set of allowed hosts is compared against the ASCII lowercase form of a link's host.
 */
private val TRUSTED_UPDATE_HOSTS = setOf("app.updates-host.example", "updates-host.example")

// Accepts only canonical HTTPS links to an APK under the trusted release path on a trusted host.
fun validatedExternalUpdateUrl(rawUrl: String): String {
    // Blank links, links with leading or trailing spaces and links longer than 2048 characters are
    // rejected before parsing.
    require(!(rawUrl.isBlank() || rawUrl != rawUrl.trim() || rawUrl.length > 2048)) { "update_url_invalid" }
    val uri = runCatching { URI(rawUrl) }.getOrElse { throw IllegalArgumentException("update_url_invalid") }
    require(uri.scheme.equals("https", ignoreCase = true)) { "update_url_not_https" }
    // Embedded user info is rejected, and only the default port or an explicit 443 is allowed. URI
    // reports -1 when no port is given.
    require(uri.userInfo == null && uri.port in setOf(-1, 443)) { "update_authority_untrusted" }
    // IDN.toASCII turns a Unicode host into its ASCII form before the lowercase lookup, so
    // look-alike Unicode spellings do not match an allowed host by text.
    val host = uri.host?.let { IDN.toASCII(it).lowercase(Locale.ROOT) }
    require(host in TRUSTED_UPDATE_HOSTS) { "update_host_untrusted" }
    // Any query or fragment is rejected. For example, a link ending in .apk?x=1 fails with
    // update_url_parameters_forbidden.
    require(uri.rawQuery == null && uri.rawFragment == null) { "update_url_parameters_forbidden" }
    val rawPath = uri.rawPath ?: ""
    require(rawPath.startsWith(TRUSTED_UPDATE_PATH_PREFIX) && rawPath.endsWith(".apk", ignoreCase = true)) {
        "update_path_untrusted"
    }
    // Rejects backslashes, percent-encoded dots, slashes and backslashes, and any path that
    // normalize would change. For example, a path containing /../ fails with
    // update_path_ambiguous.
    require(
        !rawPath.contains('\\') &&
            !Regex("%(?:2e|2f|5c)", RegexOption.IGNORE_CASE).containsMatchIn(rawPath) &&
            uri.normalize().rawPath == rawPath,
    ) { "update_path_ambiguous" }
    return uri.toASCIIString()
}

/**
 * Combines shortLabel with the region, for example "moscow:ru" for a route titled Moscow in region
 * ru.
 */
private fun VpnRoute.shortSupportLabel(): String = "${shortLabel()}:$region"

/**
 * The title is checked before the kind, so a gaming route titled Germany gives "germany". Routes
 * matching nothing give "auto".
 */
private fun VpnRoute.shortLabel(): String =
    when {
        title.contains("Moscow", true) || title.contains("Москва", true) -> "moscow"
        title.contains("Germany", true) || title.contains("Герман", true) -> "germany"
        title.contains("Finland", true) || title.contains("Финлян", true) -> "finland"
        kind == "gaming" -> "gaming"
        kind == "mobile_fallback" -> "lte"
        else -> "auto"
    }

/**
 * Matches lowercase substrings of the profile link in order. For example, type=ws with
 * security=reality gives "vless-reality", since the first rule needs TLS.
 */
internal fun VpnRoute.transportId(): String =
    with(profileLink.lowercase()) {
        when {
            contains("type=ws") && contains("security=tls") -> "vless-ws-tls"
            contains("type=xhttp") -> "vless-xhttp"
            contains("type=splithttp") -> "vless-splithttp"
            contains("security=reality") -> "vless-reality"
            else -> "vless"
        }
    }

internal fun VpnRoute.publicName(): String = countryDisplayName()

/**
 * Matches against the lowercased label and the package name as given. For example, label
 * "Telegram" matches through its label alone.
 */
internal fun InstalledApp.isPriorityApp(): Boolean {
    val token = "${label.lowercase()} $packageName"
    return token.contains("telegram") ||
        token.contains("instagram") ||
        token.contains("whatsapp") ||
        token.contains("youtube") ||
        token.contains("discord")
}

/**
 * Counts reachable and unreachable sites, takes latencies by probe key and adds the downlink
 * sample when one was taken.
 */
internal fun List<InternetProbeResult>.toTelemetryMetrics(
    downlink: DownlinkProbeResult? = null,
): MobileTelemetryMetrics =
    MobileTelemetryMetrics(
        internetProbeOkCount = count { it.reachable },
        internetProbeFailedCount = count { it.reachable.not() },
        googleProbeMs = firstOrNull { it.key == "google" }?.latencyMs,
        yandexProbeMs = firstOrNull { it.key == "yandex" }?.latencyMs,
        vkProbeMs = firstOrNull { it.key == "vk" }?.latencyMs,
        downloadProbeBytes = downlink?.bytes,
        downloadProbeMs = downlink?.durationMs,
        downlinkKbps = downlink?.kbps,
    )

private const val ADMIN_MESSAGE_POLL_INTERVAL_MS = 5 * 60_000L
private const val APP_UPDATE_CHECK_INTERVAL_MS = 6 * 60 * 60_000L

private const val BACKGROUND_POLL_TICK_MS = 60_000L
/**
 * The same background failure is reported at most once per 6 × 60 × 60,000 = 21,600,000 ms.
 */
private const val BACKGROUND_FAILURE_TELEMETRY_INTERVAL_MS = 6 * 60 * 60_000L

/**
 * Network callbacks are handled 500 ms after the last one in a burst.
 */
private const val NETWORK_CHANGE_DEBOUNCE_MS = 500L

/**
 * Without a change of network kind, mobile_network_changed is re-sent only after six hours.
 */
private const val NETWORK_CHANGE_TELEMETRY_INTERVAL_MS = 6 * 60 * 60_000L

/**
 * A route whose tunnel passed no traffic is skipped for automatic choice for ten minutes.
 */
private const val ROUTE_QUARANTINE_MS = 10 * 60_000L
/**
 * An issued Telegram session waits two minutes for account confirmation before it is revoked.
 */
private const val TELEGRAM_ACCOUNT_REVIEW_TIMEOUT_MS = 2 * 60_000L
private const val VPN_CONNECT_TIMEOUT_MS = 125_000L
/**
 * Together with the two delays below, these set validation timing: the first probe at 8 s, the
 * second at 11 s and the third at 14 s, plus the time the probes themselves take.
 */
private const val VPN_ROUTE_INTERNET_VALIDATION_ATTEMPTS = 3
private const val VPN_ROUTE_INTERNET_VALIDATION_DELAY_MS = 8_000L
private const val VPN_ROUTE_INTERNET_VALIDATION_RETRY_DELAY_MS = 3_000L

/**
 * The internet through a route that reports connected: checked after 8 s, up to three tries 3 s
 * apart; true once any probe site answers through the tunnel.
 */
internal suspend fun validateVpnRouteInternet(probe: InternetProbe): Boolean {
    // The first wait gives the freshly connected tunnel time to settle before probing.
    delay(VPN_ROUTE_INTERNET_VALIDATION_DELAY_MS)
    repeat(VPN_ROUTE_INTERNET_VALIDATION_ATTEMPTS) { attempt ->
        if (attempt > 0) delay(VPN_ROUTE_INTERNET_VALIDATION_RETRY_DELAY_MS)
        // A single reachable site on any attempt is enough to pass validation.
        if (probe.probeVpnSites().any { it.reachable }) return true
    }
    return false
}

/**
 * Shown when clearSession fails, in clearSessionSafely and therefore also in logout.
 */
private const val LOCAL_SESSION_CLEAR_FAILED_MESSAGE =
    "Не удалось безопасно очистить локальную сессию. Разблокируйте устройство и повторите попытку."

/**
 * HTTP errors become http_ plus the status code, for example http_404. Other errors use their
 * trimmed lowercase message if it is 2–80 characters of a-z, 0-9 and underscore, for example
 * "timeout". Anything else, such as "Connection reset", falls back to the class name cut to 80
 * characters.
 */
internal fun Throwable.telemetryErrorCode(): String =
    when (this) {
        is ApiHttpException -> "http_$statusCode"
        else ->
            message
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.matches(Regex("^[a-z0-9_]{2,80}$")) }
                ?: javaClass.simpleName.ifBlank { "unknown_error" }.take(80)
    }
