/*
 * Runs one full route check for a MainViewModel. It loads routes when the state has none, falling
 * back to cached routes or clearing an expired session. It then probes ordinary internet sites and
 * a downlink sample, probes every route and records telemetry for each stage. Finally it picks a
 * route and writes it to settings and state, restarting the VPN when the choice changed while
 * connected. Every write to _state goes through a compare-and-set retry loop. After each
 * suspending call the auth snapshot is checked again, and the check stops without further changes
 * once that snapshot is no longer current.
 */
package com.calmeto.app

import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.vpn.isEligibleForAutomaticSelection

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Each call builds a new task and runs it inside a child coroutine scope, so the caller resumes
 * only after the whole check has finished or been cancelled.
 */
internal suspend fun MainViewModel.runRouteCheck(authSnapshot: AuthRequestSnapshot?) =
    coroutineScope { CheckRoutesTask(this@runRouteCheck, authSnapshot)(this) }

private class CheckRoutesTask(
    private val viewModel: MainViewModel,
    private val authSnapshot: AuthRequestSnapshot?
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A null snapshot, a stale snapshot or a check already marked as probing all make the call
        // return without touching state.
        val snapshot = authSnapshot ?: return
        if (!viewModel.isAuthRequestCurrent(snapshot)) return
        if (viewModel._state.value.probingRoutes) return
        // The status and selected route from before any suspension are kept so the final step can
        // tell what changed while the check ran.
        val initialStatus = viewModel._state.value.status
        val initialSelectedRoute = viewModel._state.value.selectedRoute
        var routes = viewModel._state.value.routes
        if (routes.isEmpty()) {
            val routesResult = try {
                // The session token is asserted non-null, so a current snapshot without a token
                // throws here; the general catch then handles it like any other loading failure.
                Result.success(viewModel.loadVpnRoutes(snapshot.sessionToken!!))
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the general catch, so a cancelled scope ends the
                // check instead of being recorded as a failed route load.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // The snapshot can go stale while routes load, and then neither the result nor the
            // error is applied.
            if (!viewModel.isAuthRequestCurrent(snapshot)) return
            routesResult.onSuccess { response ->
                routes = response.routes.sortedBy { it.priority }
                viewModel.settings.cachedRoutes = routes
                // Reads the latest state and retries until no other writer changed it in between,
                // so concurrent updates to other fields are not overwritten; the other loops below
                // work the same way.
                while (true) {
                    val current = viewModel._state.value
                    if (viewModel._state.compareAndSet(
                            current,
                            current.copy(
                                routes = routes,
                                selectedRoute = viewModel.resolveSelectedRoute(routes, current.selectedRoute)
                            )
                        )
                    ) break
                }
                viewModel.applyAutomaticMobileRoute(restartIfConnected = false)
            }.onFailure { failure ->
                viewModel.recordTelemetry("mobile_routes_failed", errorCode = failure.telemetryErrorCode())
                // On an invalid session, routes stay empty, so after the state is cleared the
                // check ends at the empty-routes test below.
                if (with(viewModel) { failure.isAuthInvalid() }) {
                    if (viewModel.clearSessionSafely()) {
                        while (true) {
                            val current = viewModel._state.value
                            if (viewModel._state.compareAndSet(
                                    current,
                                    current.copy(
                                        user = null,
                                        message = "Сессия истекла. Войдите заново.",
                                        probingRoutes = false,
                                        account = null
                                    )
                                )
                            ) break
                        }
                    }
                } else {
                    // For any other failure, the cached routes are used in the same priority order
                    // and the check continues with them.
                    routes = viewModel.settings.cachedRoutes.sortedBy { it.priority }
                    if (routes.isNotEmpty()) {
                        val resolved = viewModel.resolveSelectedRoute(routes, viewModel._state.value.selectedRoute)
                        while (true) {
                            val current = viewModel._state.value
                            if (viewModel._state.compareAndSet(
                                    current,
                                    current.copy(
                                        routes = routes,
                                        selectedRoute = resolved,
                                        message = "Проверяем сохраненные маршруты."
                                    )
                                )
                            ) break
                        }
                    } else {
                        // With nothing cached the probing flag is cleared and the check stops with
                        // a "try later" message.
                        while (true) {
                            val current = viewModel._state.value
                            if (viewModel._state.compareAndSet(
                                    current,
                                    current.copy(
                                        probingRoutes = false,
                                        message = "Маршруты временно недоступны. Попробуйте позже."
                                    )
                                )
                            ) break
                        }
                        return
                    }
                }
            }
        }
        // Routes can still be empty here after an auth failure, or when the server returned an
        // empty list.
        if (routes.isEmpty()) return
        if (!viewModel.isAuthRequestCurrent(snapshot)) return
        while (true) {
            val current = viewModel._state.value
            if (viewModel._state.compareAndSet(
                    current,
                    current.copy(
                        probingRoutes = true,
                        message = "Проверяем сеть и маршруты..."
                    )
                )
            ) break
        }
        val baselineResults = viewModel.internetProbe.probeDefaultSites()
        if (!viewModel.isAuthRequestCurrent(snapshot)) return
        // A downlink sample is measured only if at least one baseline site answered; otherwise the
        // sample fields in telemetry stay null.
        val downlinkSample = if (baselineResults.any { it.reachable }) {
            viewModel.internetProbe.probeDownlinkSample()
        } else {
            null
        }
        if (!viewModel.isAuthRequestCurrent(snapshot)) return
        // The reachable-site count decides both the telemetry event type and, at the end, which
        // message explains an all-unreachable probe.
        val baselineOk = baselineResults.count { it.reachable }
        viewModel.recordTelemetry(
            eventType = if (baselineOk == 0) "mobile_internet_probe_failed" else "mobile_internet_probe_completed",
            selectionReason = "route_check",
            metrics = baselineResults.toTelemetryMetrics(downlinkSample),
            errorCode = if (baselineOk == 0) "baseline_internet_unreachable" else null
        )
        // The preferred route is read before probing so it can be compared with the fresh results.
        val previousRoute = viewModel.preferredRouteForCurrentNetwork(routes)
        val results = viewModel.routeProbe.probeAll(routes)
        if (!viewModel.isAuthRequestCurrent(snapshot)) return
        val routeOk = results.count { it.reachable }
        viewModel.recordTelemetry(
            eventType = "mobile_route_probe_completed",
            selectionReason = "manual_probe",
            metrics = MobileTelemetryMetrics(
                routeCount = routes.size,
                reachableCount = routeOk,
                fastestEndpointTcpMs = results.mapNotNull { it.latencyMs }.minOrNull(),
                baselineInternetOkCount = baselineOk,
                internetProbeFailedCount = baselineResults.size - baselineOk,
                downloadProbeBytes = downlinkSample?.bytes,
                downloadProbeMs = downlinkSample?.durationMs,
                downlinkKbps = downlinkSample?.kbps
            )
        )
        // The first reachable route that is not quarantined serves as the latency reference for
        // keeping the current route.
        val fastestLegacy = results.firstOrNull { it.reachable && !viewModel.isQuarantined(it.route) }
        val currentAfterCheck = results.firstOrNull {
            it.route.id == previousRoute?.id && it.reachable && !viewModel.isQuarantined(it.route)
        }
        // Keep the current route while it stays within 35% + 15 ms of the fastest one.
        val preserveCurrent = currentAfterCheck?.latencyMs != null &&
            fastestLegacy?.latencyMs != null &&
            currentAfterCheck.latencyMs <= (fastestLegacy.latencyMs * 1.35 + 15).toLong()
        // Falls through in order: the kept current route, a reachable non-fallback route, any
        // reachable route, an eligible route without probe success, the still-listed selected
        // route, and finally an eligible route even if quarantined.
        val bestReachableRoute =
            currentAfterCheck?.takeIf { preserveCurrent }?.route
            ?: results.firstOrNull { it.reachable && it.route.kind != "mobile_fallback" && !viewModel.isQuarantined(it.route) }?.route
            ?: results.firstOrNull { it.reachable && !viewModel.isQuarantined(it.route) }?.route
            ?: routes.firstOrNull { it.isEligibleForAutomaticSelection() && !viewModel.isQuarantined(it) }
            ?: viewModel._state.value.selectedRoute?.takeIf { selected -> routes.any { it.id == selected.id } }
            ?: routes.firstOrNull { it.isEligibleForAutomaticSelection() }
        // With no candidate at all, only the probing flag is cleared; settings, message and probe
        // results stay as they were.
        if (bestReachableRoute == null) {
            while (true) {
                val current = viewModel._state.value
                if (viewModel._state.compareAndSet(
                        current,
                        current.copy(
                            probingRoutes = false
                        )
                    )
                ) break
            }
            return
        }
        // The route id and VPN config are saved before the state update, so settings already hold
        // the new choice when observers see it.
        viewModel.settings.selectedRouteId = bestReachableRoute.id
        viewModel.persistCurrentVpnConfig(bestReachableRoute)
        while (true) {
            val current = viewModel._state.value
            if (viewModel._state.compareAndSet(
                    current,
                    current.copy(
                        probingRoutes = false,
                        message = if (results.any { it.reachable }) {
                            // The fallback message appears only when the fallback kind was chosen
                            // while the state reports a mobile network.
                            if (bestReachableRoute.kind == "mobile_fallback" && current.networkKind == NetworkKind.Mobile) {
                                "Мобильная сеть: выбран резервный маршрут."
                            } else {
                                "Пинг обновлен. Оптимальный маршрут выбран."
                            }
                        } else {
                            // When no route answered, a zero baseline count points to the user's
                            // own connection rather than to the routes.
                            if (baselineOk == 0) {
                                "Обычный интернет не отвечает. Проверьте сеть оператора или Wi-Fi."
                            } else {
                                "Маршруты получены, но сеть не отвечает на быстрый тест."
                            }
                        },
                        selectedRoute = bestReachableRoute,
                        probeResults = results,
                        // A status that changed during the check, such as the user's disconnect
                        // or pause, stays.
                        status = if (current.status != initialStatus) current.status else when (initialStatus) {
                            // An unchanged status stays Connected or Paused; any other unchanged
                            // status is set to Disconnected.
                            ConnectionStatus.Connected -> ConnectionStatus.Connected
                            ConnectionStatus.Paused -> ConnectionStatus.Paused
                            else -> ConnectionStatus.Disconnected
                        }
                    )
                )
            ) break
        }
        // The VPN restarts only if it was connected when the check began and still is, and the
        // chosen route differs from the route selected at that time.
        if (initialStatus == ConnectionStatus.Connected && viewModel._state.value.status == ConnectionStatus.Connected && bestReachableRoute.id != initialSelectedRoute?.id) {
            viewModel.startVpn()
        }
    }
}
