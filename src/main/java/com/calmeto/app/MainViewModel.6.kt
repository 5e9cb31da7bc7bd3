package com.calmeto.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.MobileTelemetryMetrics
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.SessionTokenLease
import com.calmeto.app.data.VpnRoute
import com.calmeto.app.location.CoverageLocationPolicy
import com.calmeto.app.location.CoverageLocationSampler
import com.calmeto.app.location.hasCoverageLocationPermission
import com.calmeto.app.telemetry.TelemetryReporter
import com.calmeto.app.vpn.InternetProbe
import com.calmeto.app.vpn.RouteFailureStore
import com.calmeto.app.vpn.RouteProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var automaticProbeJob: Job? = null
    private val settings = AppSettings(application)
    private val api = SatrixApi(settings)
    private val telemetry = TelemetryReporter(application, settings)
    private val routeProbe = RouteProbe(application)
    private val internetProbe = InternetProbe()
    private val routeQuarantineUntilMs: MutableMap<String, Long> = mutableMapOf()
    internal val _state = MutableStateFlow(stateFromCache())

    suspend fun recordCoverageLocation() {
        val context = getApplication<Application>()
        if (!settings.coverageLocationEnabled || !hasCoverageLocationPermission(context)) return
        // The lease pins the session token seen now; if the user signs out or switches accounts
        // meanwhile, the sample is dropped.
        val sessionLease = SessionTokenLease.capture(settings.sessionToken) ?: return
        val preciseAllowed = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val sample = CoverageLocationSampler(context).sample() ?: return
        val before = SystemClock.elapsedRealtime()
        // Captured before probing so that a network change during the probe discards the sample
        // instead of labelling it with the wrong network.
        val networkKindAtSampleStart = _state.value.networkKind
        val internetSummary = internetProbe.probeDefaultSites()
        // The fix is aged by the time spent probing; a null result means it is too old to report.
        val agedSample = CoverageLocationPolicy.aged(
            sample,
            SystemClock.elapsedRealtime() - before
        ) ?: return
        // Sampling and probing suspend, so the setting, the permission and the session token are
        // checked again before anything is queued.
        if (
            !settings.coverageLocationEnabled ||
            !hasCoverageLocationPermission(context) ||
            !sessionLease.isCurrent(settings.sessionToken)
        ) return
        val stateAtSubmit = _state.value
        if (stateAtSubmit.networkKind != networkKindAtSampleStart) return
        val preciseStillAllowed = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // If precise access was granted or revoked mid-sample, the granularity label could be
        // wrong, so the sample is dropped.
        if (preciseAllowed != preciseStillAllowed) return
        val event = telemetry.event(
            name = "mobile_coverage_sample",
            network = stateAtSubmit.networkKind.name.lowercase(),
            routeId = stateAtSubmit.selectedRoute?.id,
            region = stateAtSubmit.selectedRoute?.region,
            routeKind = stateAtSubmit.selectedRoute?.kind,
            metrics = MobileTelemetryMetrics(
                internetReachableCount = internetSummary.count { it.reachable },
                internetFailedCount = internetSummary.count { !it.reachable },
                internetGoogleLatencyMs = internetSummary.find { it.key == "google" }?.latencyMs,
                internetYandexLatencyMs = internetSummary.find { it.key == "yandex" }?.latencyMs,
                internetVkLatencyMs = internetSummary.find { it.key == "vk" }?.latencyMs,
                mobileLatitude = agedSample.latitude,
                mobileLongitude = agedSample.longitude,
                mobileAccuracyM = agedSample.accuracyM,
                mobileLocationAgeMs = agedSample.ageMs,
                mobileLocationGranularity = if (preciseStillAllowed) "precise" else "approximate",
                mobileLocationSamples = 1
            )
        )
        // Flush only when the event was accepted for the leased session.
        if (!settings.enqueueTelemetry(event, sessionLease)) return
        telemetry.flush()
    }

    internal fun loadAccountSummary() {
        val request = captureAuthRequest() ?: return
        viewModelScope.launch {
            if (!isAuthRequestCurrent(request)) return@launch
            val result = try {
                Result.success(api.account(request.sessionToken!!))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Checked again after the network call, since the session may have changed while it
            // ran.
            if (!isAuthRequestCurrent(request)) return@launch
            result.getOrNull()?.takeIf { account -> account.ok }?.let { account ->
                _state.update { current ->
                    current.copy(account = account)
                }
            }
            result.exceptionOrNull()?.let { error ->
                recordTelemetry("mobile_account_summary_failed", errorCode = telemetryErrorCode(error))
            }
        }
    }

    fun selectRoute(route: VpnRoute) {
        val currentStateAtSubmit = _state.value
        // Read before the update below changes the status to Checking.
        val shouldReconnect = currentStateAtSubmit.status == ConnectionStatus.Connected
        // A manual choice lifts any automatic quarantine on this route.
        routeQuarantineUntilMs.remove(route.id)
        settings.selectedRouteId = route.id
        persistCurrentVpnConfig(route)
        _state.update {
            val status = if (shouldReconnect) ConnectionStatus.Checking else it.status
            it.copy(
                selectedRoute = route,
                status = status,
                currentTab = MainTab.Home,
                authStatus = "Маршрут выбран: ${publicName(route)}.",
            )
        }
        if (shouldReconnect) startVpn()
        recordTelemetry(
            "mobile_route_selected",
            source = "manual",
            metrics = MobileTelemetryMetrics(routesTotal = _state.value.routes.size)
        )
    }

    internal fun refreshRouteReachability() {
        // Only the latest probe run may write availabilities; an older run would overwrite fresher
        // results.
        automaticProbeJob?.cancel()
        val request = captureAuthRequest() ?: return
        val routes = _state.value.routes
        automaticProbeJob = viewModelScope.launch {
            val probes = routeProbe.probeAll(routes)
            // Results from probing under a previous session are discarded.
            if (!isAuthRequestCurrent(request)) return@launch
            _state.update {
                it.copy(
                    availabilities = probes,
                    blockedRouteIds = RouteFailureStore.blockedIds(SystemClock.elapsedRealtime())
                )
            }
        }
    }

    fun checkRoutes(): Job {
        val request = captureAuthRequest()
        return viewModelScope.launch {
            runRouteCheck(request)
        }
    }
}
