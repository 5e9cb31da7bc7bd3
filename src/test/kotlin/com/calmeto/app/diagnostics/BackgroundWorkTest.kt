/*
 * Exercises the app's background work under Robolectric and the WorkManager test helpers: periodic
 * scheduling at app start, the admin-message, research, diagnostics and coverage work, and the
 * bootstrap service. Tests that need the server call StandInHost.start and then signIn, which logs
 * in by password and stores the session token in AppSettings, where the workers and view models
 * read it. end calls StandInHost.finish after each test, and the companion stops the server once.
 * Work is either run directly with TestListenableWorkerBuilder or released through the test
 * driver, and its effect is then polled on StandInServer with waitFor.
 */
package com.calmeto.app.diagnostics

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.calmeto.app.MainViewModel
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.location.CoverageLocationPolicy
import com.calmeto.app.location.CoverageLocationSample
import com.calmeto.app.notifications.AdminMessageWorker
import com.calmeto.standin.StandInHost
import com.calmeto.standin.StandInServer
import io.nekohasekai.libbox.CommandServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Returns the session token and also stores it in AppSettings, so later code sees a signed-in
     * app.
     */
    private fun signIn(): String = runBlocking {
        val settings = AppSettings(app)
        SatrixApi(settings, app).passwordLogin(StandInServer.PASSWORD_LOGIN, StandInServer.PASSWORD).sessionToken!!
            .also { settings.sessionToken = it }
    }

    @After
    fun end() = StandInHost.finish()

    /**
     * Passes only a label and a condition, leaving StandInHost.waitFor's other parameters at their
     * defaults.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = StandInHost.waitFor(what, condition = condition)

    @Test
    fun appStartSchedulesTheFourPeriodicJobs() {
        // SatrixApplication.onCreate ran before the test, on the app's own WorkManager.
        val workManager = WorkManager.getInstance(app)
        // Exactly one work entry per unique name means app start enqueued each job once. Each
        // lookup waits at most 10 seconds.
        listOf(
            "calmeto-full-diagnostics-v1",
            "calmeto-network-research-v1",
            "calmeto-connection-sessions-periodic-v1",
            "calmeto-admin-messages-v1",
        ).forEach { name -> assertEquals(name, 1, workManager.getWorkInfosForUniqueWork(name).get(10, TimeUnit.SECONDS).size) }
    }

    @Test
    fun theAdminMessageWorkerNotifiesANewMessageOnce() = runBlocking {
        StandInHost.start()
        signIn()
        // Without POST_NOTIFICATIONS granted, the worker could not post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StandInServer.publishAdminMessage("notice", "Maintenance", "Tonight")
        val worker = TestListenableWorkerBuilder<AdminMessageWorker>(app).build()
        // Running the worker twice yields one notification, so a message already notified is not
        // shown again.
        worker.doWork()
        worker.doWork()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notifications.size)
    }

    @Test
    fun theResearchSwitchSendsConsentThenItsWithdrawal() {
        StandInHost.start()
        signIn()
        // The test driver exists only when WorkManagerTestInitHelper is active, and !! fails the
        // test otherwise.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val settings = AppSettings(app)
        // Goes through version 1, then 0. After each change the server's research count must be 2
        // - version, that is 1 after consent and 2 after withdrawal.
        listOf(1, 0).forEach { version ->
            settings.researchConsentVersion = version
            NetworkResearchScheduler.consentChanged(app)
            // Only unfinished work has its constraints released, so the run that already finished
            // is skipped.
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("calmeto-research-consent-v1").get()
                .filter { !it.state.isFinished }.forEach { driver.setAllConstraintsMet(it.id) }
            waitFor("consent $version") { StandInServer.research.size == 2 - version }
        }
        // consentVersion is a JSON number, so toString gives "1" and "0" without quotes.
        assertEquals(listOf("1", "0"), StandInServer.research.map { it["consentVersion"].toString() })
    }

    @Test
    fun theResearchRunRegistersOnlyWithConsentAndASession() = runBlocking {
        StandInHost.start()
        val settings = AppSettings(app)
        settings.researchConsentVersion = 1
        // The first run has consent but no session, and the second has a session but consent 0.
        // Neither may register, as asserted below.
        TestListenableWorkerBuilder<NetworkResearchWorker>(app).build().doWork()
        signIn()
        settings.researchConsentVersion = 0
        TestListenableWorkerBuilder<NetworkResearchWorker>(app).build().doWork()
        assertTrue(StandInServer.research.isEmpty())
        settings.researchConsentVersion = 1
        NetworkResearchScheduler.schedule(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("calmeto-network-research-v1").get().single()
        // Releasing both the constraints and the period delay makes the periodic work run now
        // rather than waiting for its interval.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }
        waitFor("registration") { StandInServer.research.isNotEmpty() }
        val registration = StandInServer.research.single()
        // action is a JSON string, so toString keeps the quotes, while installationId is read
        // through content without them.
        assertEquals("\"register\"", registration["action"].toString())
        assertEquals(settings.deviceInstallId, registration["installationId"]!!.jsonPrimitive.content)
        // This build's probe is not validated: it says so, gets no task and measures nothing.
        assertEquals("false", registration["device"]!!.jsonObject["isolatedProbeReady"].toString())
    }

    @Test
    fun acceptedCoverageSendsALocationSampleAndDeclinedSendsNone() = runBlocking {
        StandInHost.start()
        signIn()
        val vm = StandInHost.viewModel<MainViewModel>()
        // The fix takes the current elapsedRealtimeNanos, so its age is close to zero when the
        // view model reads it.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.61; accuracy = 20f
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        vm.recordCoverageLocation()
        // Without location permission or the coverage setting, no coverage event may arrive.
        assertTrue(StandInServer.telemetry.isEmpty() || StandInServer.telemetry.none { it["eventType"].toString().contains("coverage") })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AppSettings(app).coverageLocationEnabled = true
        vm.recordCoverageLocation()
        // Asks for queued telemetry to be delivered now, so the sample reaches the server without
        // waiting.
        vm.retryTelemetryDelivery()
        waitFor("coverage sample") { StandInServer.telemetry.any { it["eventType"].toString().contains("mobile_coverage_sample") } }
    }

    @Test
    fun theBootstrapServiceAnswersAnAllowedRead() {
        StandInHost.start()
        val token = signIn()
        val settings = AppSettings(app)
        // Routes are cached before binding, because the bootstrap read goes through a route's
        // engine.
        settings.cachedRoutes = runBlocking { SatrixApi(settings, app).routes("wifi", null, null, token).routes }
        val binder = Robolectric.buildService(ApiBootstrapService::class.java).create().get().onBind(Intent())
        // Registers the binder so that a bindService call for this component receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ApiBootstrapService::class.java), binder)
        var answer: android.os.Bundle? = null
        val carried = CommandServer.carried.get()
        // The read runs on its own thread, and the test polls until that thread ends.
        val reader = Thread { answer = ApiBootstrapClient.read(app, settings, "/api/mobile/account", token) }.apply { start() }
        waitFor("bootstrap answer") { !reader.isAlive }
        assertEquals(200, answer!!.getInt("status"))
        assertTrue(answer!!.getString("body")!!.contains("\"wallet\""))
        // The read went through the route's engine, whose inbound carried it.
        assertTrue(CommandServer.carried.get() > carried)
        // The logout path is refused: the read returns null, and the request count stays the same,
        // so nothing reached the server.
        val requests = StandInServer.requests.size
        assertNull(ApiBootstrapClient.read(app, settings, "/api/mobile/auth/logout", token))
        assertEquals(requests, StandInServer.requests.size)
    }

    @Test
    fun fullDiagnosticsPostsItsTelemetryEvent() = runBlocking {
        StandInHost.start()
        signIn()
        TestListenableWorkerBuilder<FullDiagnosticsWorker>(app).build().doWork()
        assertTrue(StandInServer.telemetry.any { it["eventType"].toString().contains("mobile_full_diagnostics_completed") })
    }

    @Test
    fun theDeviceCheckShowsItsReport() {
        StandInHost.start()
        signIn()
        val vm = StandInHost.viewModel<MainViewModel>()
        vm.runDeviceDiagnostics()
        // The test waits until the report exists and the busy flag has cleared, so the report is
        // complete.
        waitFor("report") { vm.state.value.deviceNetworkReport != null && !vm.state.value.deviceDiagnosticsBusy }
        assertTrue(vm.state.value.deviceNetworkReport!!.summary.isNotBlank())
    }

    @Test
    fun aCoverageSampleAgesOutAfterOneSamplingInterval() {
        val sample = CoverageLocationSample(55.75, 37.61, 20.0, ageMs = 60_000)
        // A sample aged 60,000 ms, taken 60,000 ms later, is 120,000 ms old and kept. 60,001 ms
        // later it is dropped.
        assertEquals(120_000L, CoverageLocationPolicy.aged(sample, 60_000)?.ageMs)
        assertNull(CoverageLocationPolicy.aged(sample, 60_001))
        // A negative elapsed time adds nothing, so the age stays at 60,000 ms.
        assertEquals(60_000L, CoverageLocationPolicy.aged(sample, -5)?.ageMs)
    }

    companion object {
        @AfterClass @JvmStatic
        fun stopServer() = StandInServer.stop()
    }
}
