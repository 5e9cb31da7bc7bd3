package com.calmeto.app

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import com.calmeto.app.data.ApiHttpException
import com.calmeto.app.data.ApiProtocolException
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.MobileUser
import com.calmeto.app.data.RouteBundleResponse
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.data.VpnRoute
import com.calmeto.app.data.detectCarrierLabel
import com.calmeto.app.vpn.SingBoxConfigFactory
import com.calmeto.app.vpn.isEligibleForAutomaticSelection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var authTransitionInProgress = false
    internal val settings = AppSettings(application)
    internal val api = SatrixApi()
    private val configFactory = SingBoxConfigFactory(application)
    private val telegramLoginFlow = TelegramLoginFlowGuard()
    private val routeQuarantineUntilMs = mutableMapOf<String, Long>()
    internal val _state = MutableStateFlow(MainUiState())

    private fun Throwable.authReadableMessage(): String {
        if (this is ApiProtocolException) {
            return "Сервер вернул некорректный ответ. Повторите вход позже."
        }
        if (this is ApiHttpException) {
            // A non-blank server message is shown, cut to 300 characters; otherwise the HTTP
            // status code is shown.
            return userMessage?.takeIf { it.isNotBlank() }?.take(300)
                ?: "Не удалось проверить вход (HTTP $statusCode)."
        }
        return "Не удалось проверить вход. Проверьте сеть и повторите попытку."
    }

    /**
     * The range is inclusive, so 401, 402 and 403 all count as an invalid session.
     */
    internal fun Throwable.isAuthInvalid(): Boolean =
        this is ApiHttpException && statusCode in 401..403

    /**
     * Sets the transition flag before anything else so captureAuthRequest returns null for the
     * whole clear. The flag is reset only when clearing succeeds; after a failed clear it stays
     * set and later auth requests keep returning null.
     */
    internal fun clearSessionSafely(): Boolean {
        authTransitionInProgress = true
        // Invalidating the login flow first changes the generation, so snapshots taken earlier no
        // longer count as current.
        telegramLoginFlow.invalidate()
        discardPendingTelegramSession()
        val cleared = settings.clearSession()
        if (cleared) {
            authTransitionInProgress = false
            _state.update {
                it.copy(
                    loading = false,
                    authLoading = false,
                    user = null,
                    persistentEnabled = false,
                    selectedRoute = null,
                    routes = emptyList(),
                    calibrationAutoStartPending = false,
                    recommendedFilters = emptyList()
                )
            }
        } else {
            // On failure the user and routes stay in state; only loading flags, persistence and
            // the pending calibration are reset.
            _state.update {
                it.copy(
                    loading = false,
                    authLoading = false,
                    error = "Не удалось безопасно очистить локальную сессию. Разблокируйте устройство и повторите попытку.",
                    persistentEnabled = false,
                    calibrationAutoStartPending = false
                )
            }
        }
        return cleared
    }

    /**
     * Returns null while a session clear is running, or when a session is required but the stored
     * token is missing or blank.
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
     * A snapshot is current only if the login generation and the non-blank token both still match
     * those captured at the start.
     */
    internal fun isAuthRequestCurrent(snapshot: AuthRequestSnapshot): Boolean =
        telegramLoginFlow.isSessionSnapshotCurrent(
            snapshot.generation,
            snapshot.sessionToken,
            settings.sessionToken?.takeIf { it.isNotBlank() }
        )

    private fun hasAuthenticatedAccount(): Boolean =
        !settings.sessionToken.isNullOrBlank() || _state.value.user != null

    internal suspend fun loadVpnRoutes(sessionToken: String): RouteBundleResponse =
        api.routes(
            _state.value.networkKind.name.lowercase(),
            detectCarrierLabel(getApplication()),
            _state.value.user?.deviceLabel,
            sessionToken
        )

    internal fun placeholderUser(): MobileUser =
        MobileUser(
            telegramId = 0L,
            displayName = "CALMETO",
            subStatus = "cached"
        )

    /**
     * Order: a mobile_fallback route on a mobile network, then the saved route, then an eligible
     * unquarantined route. If every eligible route is quarantined, the first eligible one is still
     * returned.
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
     * Unlike selectInitialRoute, this reads the network kind and the auto-mobile flag from state,
     * not from a fresh detection.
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

    internal fun preferredRouteForCurrentNetwork(routes: List<VpnRoute>): VpnRoute? {
        val current = _state.value
        if (!current.autoMobileRouteEnabled || current.networkKind != NetworkKind.Mobile) return null
        return routes.firstOrNull { it.kind == "mobile_fallback" && !it.isQuarantined() }
    }

    // An expired quarantine entry is dropped on lookup.
    private fun VpnRoute.isQuarantined(nowMs: Long = SystemClock.elapsedRealtime()): Boolean {
        val until = routeQuarantineUntilMs[id] ?: return false
        if (until <= nowMs) {
            routeQuarantineUntilMs.remove(id)
            return false
        }
        return true
    }

    private fun quarantineRoute(route: VpnRoute) {
        // Ten minutes, which is 600000 ms, from now.
        routeQuarantineUntilMs[route.id] = SystemClock.elapsedRealtime() + 10 * 60_000L
    }

    private fun nextFailoverRoute(excludeRouteId: String): VpnRoute? {
        // Falls back to cached routes when none are loaded, so failover also works before the
        // first fetch.
        val source = _state.value.routes.ifEmpty { settings.cachedRoutes.sortedBy { it.priority } }
        val candidates = source
            .filter { it.id != excludeRouteId && it.isEligibleForAutomaticSelection() && !it.isQuarantined() }
            .sortedBy { it.priority }
        // Off a mobile network, a regular route is preferred. mobile_fallback is used only when it
        // is the sole candidate left.
        return preferredRouteForCurrentNetwork(candidates)
            ?: candidates.firstOrNull { it.kind != "mobile_fallback" }
            ?: candidates.firstOrNull { it.isEligibleForAutomaticSelection() }
    }

    private fun persistCurrentVpnConfig(
        route: VpnRoute? = _state.value.selectedRoute,
        nextMode: SplitTunnelMode = settings.splitTunnelMode,
        nextPackages: Set<String> = settings.splitTunnelPackages
    ) {
        if (route == null) {
            settings.lastVpnConfig = null
            return
        }
        // Uninstalled packages are dropped and the saved set is rewritten, so they never reach the
        // config.
        val installedPackages = installedSplitPackages(nextPackages)
        if (installedPackages != nextPackages) {
            settings.splitTunnelPackages = installedPackages
        }
        // IncludeSelected with no installed apps gets no config, but the route details are still
        // saved.
        if (nextMode == SplitTunnelMode.IncludeSelected && installedPackages.isEmpty()) {
            settings.lastVpnConfig = null
            settings.lastVpnRouteTitle = route.title
            settings.lastVpnRouteId = route.id
            settings.lastVpnRouteRegion = route.region
            settings.lastVpnRouteKind = route.kind
            settings.lastVpnTransportId = route.transportId()
            return
        }
        // A factory exception leaves no config rather than propagating.
        settings.lastVpnConfig = runCatching {
            configFactory.create(route, nextMode, installedPackages)
        }.getOrNull()
        settings.lastVpnRouteTitle = route.title
        settings.lastVpnRouteId = route.id
        settings.lastVpnRouteRegion = route.region
        settings.lastVpnRouteKind = route.kind
        settings.lastVpnTransportId = route.transportId()
    }

    private fun installedSplitPackages(packages: Set<String>): Set<String> {
        if (packages.isEmpty()) return emptySet()
        val manager = getApplication<Application>().packageManager
        return packages.filter { packageName ->
            runCatching {
                // Android 13 (TIRAMISU) added the PackageInfoFlags overload. A missing package
                // throws, and runCatching then drops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    manager.getPackageInfo(packageName, 0)
                }
            }.isSuccess
        }.toSet()
    }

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
            // An empty exclusion list routes every app through the VPN, the same as All.
            SplitTunnelMode.ExcludeSelected ->
                if (packages.isEmpty()) {
                    "Исключений нет: VPN будет включён для всех приложений."
                } else {
                    "Выбранные приложения пойдут без VPN: ${packages.size}."
                }
        }
        return if (needsApply) "$base Нажмите «Применить»." else base
    }

}
