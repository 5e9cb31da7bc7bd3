/*
 * Runs SatrixVpnService under Robolectric, driving it either directly with start, stop and
 * notification intents or through MainViewModel as the app's screens do. Tests wait on
 * VpnStateStore, the state the service publishes, through waitFor. Engine state in SingBoxBridge
 * and the failed routes in RouteFailureStore outlive a test, so @After resets them together with
 * VpnStateStore. StandInServer stays up for the whole class and is stopped once at the end.
 * Session reports reach the server through ConnectionSessionDeliveryQueue, which tests flush
 * themselves before counting what arrived.
 */
package com.calmeto.app.vpn

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import android.content.ComponentName
import android.content.pm.PackageInfo
import com.calmeto.app.vpn.awg.Awg31ProcessService
import com.calmeto.app.ConnectionStatus
import com.calmeto.app.MainViewModel
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.ConnectionSessionDeliveryQueue
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.app.data.VpnRoute
import com.calmeto.standin.StandInHost
import com.calmeto.standin.StandInServer
import com.calmeto.standin.StandInShadowVpnBuilder
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SatrixVpnServiceTest {
    /**
     * The Robolectric application that every service, settings object and API client in these
     * tests is built from.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The route connected() uses by default; a loaded route shares its id, which
     * onlyTheSelectedInstalledAppGoesThroughTheTun relies on, and the factory test swaps its
     * UUID-shaped user for one that isn't.
     */
    private val route = VpnRoute(
        "standin-germany", "Германия", "de", "direct", 20, source = "stand-in",
        profileLink = "vless://00000000-0000-0000-0000-000000000001@127.0.0.1:443?security=tls&sni=app.vendor.example&type=tcp",
    )

    @Before
    fun host() {
        StandInHost.start()
        // The user's consent to the VPN, as Robolectric's system grants it.
        ShadowVpnService.setPrepareResult(null)
    }

    /** The engine and the failed-route list are process-wide: no test leaves them to the next one. */
    @After
    fun stopEngine() {
        StandInHost.finish()
        // Calling networkChanged here clears the failed routes, so a route quarantined by the
        // failover test is not skipped in the next test.
        RouteFailureStore.networkChanged()
        SingBoxBridge.stop()
        // Resets the published state so the next test's first wait cannot pass on this test's
        // CONNECTED or PAUSED.
        VpnStateStore.update(VpnStateStore.DISCONNECTED, null, null)
    }

    /**
     * The description lambda reports state, reason and route title, so a wait that times out shows
     * where the service stopped.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = StandInHost.waitFor(what, { "${VpnStateStore.state} ${VpnStateStore.reason} ${VpnStateStore.routeTitle}" }, condition)

    /**
     * Builds the service with a start intent carrying the config and the route's title, id, region
     * and kind, runs onCreate, delivers it as startId 1 and blocks until CONNECTED. The controller
     * is returned so later intents reach the same instance.
     */
    private fun connected(config: String = SingBoxConfigFactory().create(route, SplitTunnelMode.All, emptySet())) =
        Robolectric.buildService(SatrixVpnService::class.java, SatrixVpnService.startIntent(app, config, route.title, route.id, route.region, route.kind, "vless"))
            .create().startCommand(0, 1)
            .also { waitFor("connected") { VpnStateStore.state == VpnStateStore.CONNECTED } }

    /** The view model as the app's screens drive it, signed in with the stand-in's routes loaded. */
    private fun signedInViewModel(): MainViewModel {
        // Logs in with the server's password account and stores the token before the view model is
        // built, so it starts signed in.
        AppSettings(app).sessionToken = runBlocking { SatrixApi(AppSettings(app), app).passwordLogin(StandInServer.PASSWORD_LOGIN, StandInServer.PASSWORD).sessionToken }
        // Blocks until all four served routes are loaded; tests destructure the first two of them.
        return StandInHost.viewModel<MainViewModel>().also { vm -> waitFor("routes") { vm.state.value.routes.size == 4 } }
    }

    /** Hands the view model's next start of the VPN service to it, as the system does. */
    private fun deliver(service: ServiceController<SatrixVpnService>?, startId: Int): ServiceController<SatrixVpnService> {
        // The view model never builds the service: this takes the start intent it asked the system
        // for.
        val intent = StandInHost.startedService(SatrixVpnService::class.java)
        // With a controller the intent goes to that running instance, as a repeated start does on
        // a device; with null a fresh service is created first. Callers pass a higher startId for
        // each delivery.
        return (service?.withIntent(intent) ?: Robolectric.buildService(SatrixVpnService::class.java, intent).create()).startCommand(0, startId)
    }

    /** Picks [route] and connects as the app does, the system delivering the start to the service. */
    private fun connectedThrough(vm: MainViewModel, route: VpnRoute): ServiceController<SatrixVpnService> {
        vm.selectRoute(route)
        vm.startVpn()
        return deliver(null, 1).also {
            // Both sides must agree: the view model shows Connected and the service has published
            // this route's title.
            waitFor("connected") { vm.state.value.status == ConnectionStatus.Connected && VpnStateStore.routeTitle == route.title }
        }
    }

    /** The user picks one installed app for [mode] in the Apps tab. */
    private fun selectOneApp(vm: MainViewModel, mode: SplitTunnelMode) {
        // The package is installed through Robolectric's package manager before the mode is set
        // and the package toggled.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        vm.setSplitTunnelMode(mode)
        vm.toggleSplitTunnelPackage("org.example.browser")
    }

    /**
     * An explicit intent for actions that have no helper like startIntent or stopIntent, e.g.
     * "PAUSE" gives com.calmeto.app.vpn.PAUSE.
     */
    private fun action(name: String) = Intent(app, SatrixVpnService::class.java).setAction("com.calmeto.app.vpn.$name")

    @Test
    fun connectAndDisconnectWithTheSessionReported() = runBlocking {
        // A signed-in session is needed here so the service has a token for its connected and
        // disconnected reports.
        AppSettings(app).sessionToken = SatrixApi(AppSettings(app), app).passwordLogin(StandInServer.PASSWORD_LOGIN, StandInServer.PASSWORD).sessionToken
        val controller = connected()
        assertEquals(route.title, VpnStateStore.routeTitle)
        assertTrue(SingBoxBridge.isRunning())
        // The stop reaches the running instance as startId 2.
        controller.withIntent(SatrixVpnService.stopIntent(app)).startCommand(0, 2)
        // The service saves the state for the next start right after publishing it.
        waitFor("disconnected and saved") { VpnStateStore.state == VpnStateStore.DISCONNECTED && AppSettings(app).lastVpnState == VpnStateStore.DISCONNECTED }
        // The service queues its disconnect report on its own thread: flush until it has gone too.
        waitFor("both reports") { runBlocking { ConnectionSessionDeliveryQueue(app).flush() }; StandInServer.connectionSessions.size >= 2 }
        // Order is checked too: exactly connected, then disconnected.
        assertEquals(listOf("connected", "disconnected"), StandInServer.connectionSessions.map { it["event"]!!.jsonPrimitive.content })
    }

    @Test
    fun pauseAndResumeFromTheNotification() {
        // The intent that RESUME sends carries no config, so the saved one is set before
        // connecting.
        AppSettings(app).lastVpnConfig = SingBoxConfigFactory().create(route, SplitTunnelMode.All, emptySet())
        val controller = connected()
        controller.withIntent(action("PAUSE")).startCommand(0, 2)
        waitFor("paused") { VpnStateStore.state == VpnStateStore.PAUSED }
        // Pausing stops the engine while the service itself stays alive to receive RESUME.
        assertTrue(!SingBoxBridge.isRunning())
        controller.withIntent(action("RESUME")).startCommand(0, 3)
        waitFor("resumed") { VpnStateStore.state == VpnStateStore.CONNECTED }
    }

    @Test
    fun theTileStopsARunningVpn() {
        val controller = connected()
        val tile = Robolectric.buildService(SatrixVpnTileService::class.java).create().get()
        tile.onClick()
        // The tile does not stop anything itself: it starts the service with the stop action,
        // which the test then hands to the running instance.
        val stop = shadowOf(app).nextStartedService
        assertEquals(SatrixVpnService.ACTION_STOP, stop.action)
        controller.withIntent(stop).startCommand(0, 2)
        waitFor("disconnected") { VpnStateStore.state == VpnStateStore.DISCONNECTED && !SingBoxBridge.isRunning() }
        // With no saved route the tile opens the app.
        tile.onClick()
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun aConfigTheEngineRejectsEndsDisconnectedWithTheReason() {
        // The engine is given a config with no outbounds; the other start arguments are arbitrary.
        Robolectric.buildService(SatrixVpnService::class.java, SatrixVpnService.startIntent(app, "{\"outbounds\":[]}", "X", "x", "de", "direct", "vless"))
            .create().startCommand(0, 1)
        // A non-null reason is required because DISCONNECTED is also the state @After leaves
        // before any start.
        waitFor("failed start") { VpnStateStore.state == VpnStateStore.DISCONNECTED && VpnStateStore.reason != null }
        assertTrue(!SingBoxBridge.isRunning())
        // A running tunnel stays up when the engine is handed a config it rejects.
        val controller = connected()
        // Starting the bridge again over a running tunnel with the bad config must return a
        // failure and keep isRunning true.
        assertTrue(SingBoxBridge.start(controller.get(), "{\"outbounds\":[]}") { true }.isFailure)
        assertTrue(SingBoxBridge.isRunning())
    }

    @Test
    fun aDisconnectDuringARouteCheckIsKept() {
        val vm = signedInViewModel()
        val service = connectedThrough(vm, vm.state.value.routes.first())
        vm.checkRoutes()
        // The check must still be running when the stop arrives, or the test would not cover the
        // overlap.
        assertTrue(vm.state.value.probingRoutes)
        vm.stopVpn()
        deliver(service, 2)
        // The service stops on its own threads. The wait runs no main looper (unlike waitFor), so the
        // check cannot end before the view model reads the stopped state, as its poll does.
        repeat(500) { if (VpnStateStore.state != VpnStateStore.DISCONNECTED) Thread.sleep(10) }
        // Makes the view model read the stopped state now, while its route check is still in
        // progress.
        vm.syncVpnStatus()
        waitFor("route check") { !vm.state.value.probingRoutes }
        // The check's end must not put back the status it saw before the stop.
        assertEquals(ConnectionStatus.Disconnected, vm.state.value.status)
    }

    @Test
    fun switchingRouteWhileConnectedReconnectsThroughTheNewRoute() {
        val vm = signedInViewModel()
        // The first two loaded routes, in the order the server lists them.
        val (finland, germany) = vm.state.value.routes
        val service = connectedThrough(vm, finland)
        // Selecting another route while connected is enough for the view model to request a new
        // service start; no startVpn call follows.
        vm.selectRoute(germany)
        deliver(service, 2)
        waitFor("reconnected") { vm.state.value.status == ConnectionStatus.Connected && VpnStateStore.routeTitle == germany.title }
        // The first session ends before the second one opens.
        waitFor("three reports") { runBlocking { ConnectionSessionDeliveryQueue(app).flush() }; StandInServer.connectionSessions.size >= 3 }
        val sessions = StandInServer.connectionSessions.map { it["sessionId"]!!.jsonPrimitive.content to it["event"]!!.jsonPrimitive.content }
        assertEquals(listOf("connected", "disconnected", "connected"), sessions.map { it.second })
        // Pairs of session id and event: the first two reports share one id, one session's connect
        // and disconnect, and the third opens a new one.
        assertEquals(sessions[0].first, sessions[1].first)
        assertNotEquals(sessions[0].first, sessions[2].first)
    }

    @Test
    fun aRouteWhoseInternetStopsAnsweringIsLeftForTheNextOne() {
        val vm = signedInViewModel()
        val (finland, germany) = vm.state.value.routes
        val service = connectedThrough(vm, finland)
        // From here the server's probe sites stop answering, which the view model treats as the
        // connected route's internet failing.
        StandInServer.probeSitesDown = true
        // Failover shows first in the view model, which selects germany and quarantines finland;
        // the service switches only once the new start is delivered.
        waitFor("failover") { vm.state.value.selectedRoute?.id == germany.id }
        assertTrue(vm.isQuarantined(finland))
        deliver(service, 2)
        waitFor("next route") { vm.state.value.status == ConnectionStatus.Connected && VpnStateStore.routeTitle == germany.title }
    }

    @Test
    fun anAwgRouteConnectsThroughTheAwgEngineWithItsExclusionsAndDisconnects() {
        // The system's part: binding the app's AWG process service.
        val process = Robolectric.buildService(Awg31ProcessService::class.java).create().get()
        // Binding to the AWG process service's component now returns this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, Awg31ProcessService::class.java), process.onBind(null))
        val vm = signedInViewModel()
        selectOneApp(vm, SplitTunnelMode.ExcludeSelected)
        // single picks the one route with an awg31 link and fails the test if there is none or
        // more than one.
        val service = connectedThrough(vm, vm.state.value.routes.single { it.profileLink.startsWith("awg31://") })
        // An AWG connection reaches CONNECTED without the sing-box engine running.
        assertTrue(!SingBoxBridge.isRunning())
        // The excluded package reaches the established tun's disallowed applications on the AWG
        // path as well.
        assertEquals(listOf("org.example.browser"), StandInShadowVpnBuilder.established!!.disallowedApplications)
        service.withIntent(SatrixVpnService.stopIntent(app)).startCommand(0, 2)
        waitFor("disconnected") { VpnStateStore.state == VpnStateStore.DISCONNECTED }
    }

    @Test
    fun onlyTheSelectedInstalledAppGoesThroughTheTun() {
        val vm = signedInViewModel()
        selectOneApp(vm, SplitTunnelMode.IncludeSelected)
        // The loaded route with the same id as route, found with single.
        connectedThrough(vm, vm.state.value.routes.single { it.id == route.id })
        // IncludeSelected shows up as the tun's allowed applications.
        assertEquals(listOf("org.example.browser"), StandInShadowVpnBuilder.established!!.allowedApplications)
    }

    @Test
    fun applyingTheSplitTunnelWhileConnectedRestartsWithTheNewList() {
        val vm = signedInViewModel()
        val service = connectedThrough(vm, vm.state.value.routes.first())
        selectOneApp(vm, SplitTunnelMode.ExcludeSelected)
        vm.applySplitTunnel()
        // The pending-apply flag is cleared at once, before the restart is delivered.
        assertFalse(vm.state.value.splitTunnelNeedsApply)
        deliver(service, 2)
        // The saved config has the package in the tun's exclude list, in the compact JSON form the
        // factory writes.
        assertTrue(AppSettings(app).lastVpnConfig!!.contains("\"exclude_package\":[\"org.example.browser\"]"))
        // Waits for the engine to run again, not just Connected, because the restart passes
        // through a stop.
        waitFor("restarted") { vm.state.value.status == ConnectionStatus.Connected && SingBoxBridge.isRunning() }
        assertEquals(listOf("org.example.browser"), StandInShadowVpnBuilder.established!!.disallowedApplications)
    }

    @Test
    fun splitTunnelModesBecomeTheTunsPackageLists() {
        val factory = SingBoxConfigFactory()
        // Parses the factory's output and takes the first inbound, which these checks treat as the
        // tun.
        fun tun(mode: SplitTunnelMode, packages: Set<String>) =
            Json.parseToJsonElement(factory.create(route, mode, packages)).jsonObject["inbounds"]!!.jsonArray.first().jsonObject
        // Packages come out sorted: the set b.app, a.app is written as a.app then b.app.
        assertEquals("[\"a.app\",\"b.app\"]", tun(SplitTunnelMode.IncludeSelected, setOf("b.app", "a.app"))["include_package"].toString())
        assertEquals("[\"a.app\"]", tun(SplitTunnelMode.ExcludeSelected, setOf("a.app"))["exclude_package"].toString())
        val all = tun(SplitTunnelMode.All, setOf("a.app"))
        // All writes neither key, not an empty list.
        assertTrue(all["include_package"] == null && all["exclude_package"] == null)
        // A vless user that isn't a UUID makes create throw instead of returning a config.
        assertTrue(runCatching { factory.create(route.copy(profileLink = "vless://not-a-uuid@h:443?security=tls"), SplitTunnelMode.All, emptySet()) }.isFailure)
    }

    companion object {
        @AfterClass @JvmStatic
        fun stopServer() = StandInServer.stop()
    }
}
