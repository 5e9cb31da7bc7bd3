/*
 * Loads the route bundle for the session held in an auth snapshot and folds the result into
 * view-model state and settings. The snapshot is checked before and after the request, so a reply
 * for a session that has since changed is dropped. On success the routes are sorted by priority
 * and cached, a selection is resolved and stored, and then follow-up loads run one after another.
 * On failure, an invalid-auth error clears the session; any other error falls back to the routes
 * already shown or to the cached ones. Cancellation is rethrown so that coroutine cancellation is
 * not turned into a failed result.
 */
package com.calmeto.app

import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.data.RouteBundleResponse
import com.calmeto.app.vpn.VpnStateStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.runLoadRoutes(authSnapshot: AuthRequestSnapshot?) {
    val snapshot = authSnapshot ?: return
    if (!isAuthRequestCurrent(snapshot)) return

    _state.update { it.copy(loading = true, message = null) }
    val routesResult: Result<RouteBundleResponse> = try {
        // A null session token throws here, is caught as an Exception, and so follows the failure
        // path like any network error.
        Result.success(loadVpnRoutes(snapshot.sessionToken!!))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
    // Ignore the outcome if the session changed while the request was running.
    if (!isAuthRequestCurrent(snapshot)) return

    routesResult.onSuccess { response ->
        val routes = response.routes.sortedBy { route -> route.priority }
        response.user?.let { user -> settings.cachedUser = user }
        settings.cachedRoutes = routes
        // The current selection is passed in so that resolving can take it into account against
        // the fresh list.
        val selected = resolveSelectedRoute(routes, _state.value.selectedRoute)
        settings.selectedRouteId = selected?.id
        // The stored VPN config is written only while no VPN session is active.
        if (!VpnStateStore.isActive) {
            persistCurrentVpnConfig(selected)
        }
        _state.update {
            it.copy(
                loading = false,
                user = response.user ?: it.user,
                routes = routes,
                selectedRoute = selected,
                message = response.message ?: if (routes.isEmpty()) "Доступных серверов пока нет. Проверим их автоматически." else null,
            )
        }
        recordTelemetry("mobile_routes_loaded", "api_routes", MobileTelemetryMetrics(routeCount = routes.size))
        if (!VpnStateStore.isActive) {
            applyAutomaticMobileRoute(restartIfConnected = false)
        }
        refreshRouteReachability()
        loadAccountSummary()
        loadAdminMessages()
        checkAppUpdate()
    }.onFailure { error ->
        recordTelemetry("mobile_routes_failed", errorCode = error.telemetryErrorCode())
        if (error.isAuthInvalid()) {
            if (clearSessionSafely()) {
                _state.update {
                    it.copy(
                        loading = false,
                        user = null,
                        message = "Сессия истекла. Войдите заново.",
                        supportTicket = null,
                        supportMessages = emptyList(),
                        account = null,
                    )
                }
            }
            // This inline return leaves runLoadRoutes entirely, so the cached-route fallback below
            // is skipped for auth errors.
            return
        }
        // Fall back to the routes already shown or the cached list.
        _state.update {
            // If nothing is shown yet, the cached list is re-sorted; a non-empty shown list is
            // kept as is.
            val cachedRoutes = it.routes.ifEmpty { settings.cachedRoutes.sortedBy { route -> route.priority } }
            // An existing selection wins; only without one is an initial route picked from the
            // fallback list.
            val fallback = it.selectedRoute ?: selectInitialRoute(cachedRoutes)
            it.copy(
                loading = false,
                message = "Маршруты временно недоступны. Показываем сохраненный список.",
                routes = cachedRoutes,
                selectedRoute = fallback,
            )
        }
    }
}
