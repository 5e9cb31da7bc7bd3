/*
 * Robolectric tests that drive MainViewModel directly, with no UI, against StandInServer. Most
 * tests start from signedIn, which runs the email code flow and returns once a user and routes
 * exist. Each test then calls view-model methods and polls until the state, AppSettings or
 * StandInServer's records show the result. StandInHost starts and finishes around every test, and
 * the server stops once after the class.
 */
package com.calmeto.app

import android.app.Application
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.SplitTunnelMode
import com.calmeto.standin.StandInHost
import com.calmeto.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The view model's jobs, through MainViewModel as MainActivity creates it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun host() = StandInHost.start()

    /**
     * Shorthand for the current state snapshot.
     */
    private fun MainViewModel.value() = state.value

    @After
    fun end() = StandInHost.finish()

    /**
     * Also hands StandInHost the last five requests StandInServer received, as a lambda.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = StandInHost.waitFor(what, { StandInServer.requests.takeLast(5) }, condition)

    private fun signedIn(email: String = "user@example.org"): MainViewModel {
        val vm = StandInHost.viewModel<MainViewModel>()
        // Sign-in starts only after the view model's start-up has finished.
        waitFor("start") { !vm.value().initializing }
        vm.updateEmail(email)
        vm.requestEmailCode()
        waitFor("code mail") { StandInServer.emailCodes.containsKey(email) }
        vm.updateCode(StandInServer.emailCodes.getValue(email))
        vm.verifyEmailCode()
        waitFor("sign-in") { vm.value().user != null && vm.value().routes.isNotEmpty() }
        return vm
    }

    @Test
    fun emailCodeSignInThenSignOutRevokesTheSession() {
        val vm = signedIn()
        val token = AppSettings(app).sessionToken!!
        // The session is live before logout, so a later revoked flag can only come from logout.
        assertTrue(StandInServer.sessions.getValue(token).let { !it.revoked })
        vm.logout()
        waitFor("sign-out") { vm.value().user == null }
        assertNull(AppSettings(app).sessionToken)
        // The local token is already gone once user is null; the server-side revocation is awaited
        // on its own.
        waitFor("server logout") { StandInServer.sessions.getValue(token).revoked }
    }

    @Test
    fun passwordSignIn() {
        val vm = StandInHost.viewModel<MainViewModel>()
        waitFor("start") { !vm.value().initializing }
        vm.updateLogin(StandInServer.PASSWORD_LOGIN)
        vm.updatePassword(StandInServer.PASSWORD)
        vm.passwordLogin()
        waitFor("sign-in") { vm.value().user?.login == StandInServer.PASSWORD_LOGIN }
    }

    @Test
    fun telegramSignInIsReviewedThenConfirmed() {
        val vm = StandInHost.viewModel<MainViewModel>()
        waitFor("start") { !vm.value().initializing }
        // Offering a login opens the review at AwaitingConfirmation. The first confirm moves it to
        // ReviewingAccount without signing in, and only the second confirm sets the user and
        // clears the review.
        assertTrue(vm.offerTelegramLogin(StandInServer.issueTelegramLogin("Telegram User")))
        assertEquals(TelegramLoginReviewStage.AwaitingConfirmation, vm.value().telegramLoginReview?.stage)
        vm.confirmTelegramLogin()
        waitFor("account review") { vm.value().telegramLoginReview?.stage == TelegramLoginReviewStage.ReviewingAccount }
        assertNull(vm.value().user)
        vm.confirmTelegramLogin()
        waitFor("sign-in") { vm.value().user?.displayName == "Telegram User" }
        assertNull(vm.value().telegramLoginReview)
    }

    @Test
    fun cancellingTelegramSignInRevokesTheIssuedSession() {
        val vm = StandInHost.viewModel<MainViewModel>()
        waitFor("start") { !vm.value().initializing }
        vm.offerTelegramLogin(StandInServer.issueTelegramLogin("Telegram User"))
        vm.confirmTelegramLogin()
        waitFor("account review") { vm.value().telegramLoginReview?.stage == TelegramLoginReviewStage.ReviewingAccount }
        // Cancelling at the account review clears it at once, while the revocation of the single
        // session the server issued is awaited.
        vm.cancelTelegramLogin()
        assertNull(vm.value().telegramLoginReview)
        waitFor("issued session revoked") { StandInServer.sessions.values.single().revoked }
        assertNull(vm.value().user)
        assertNull(AppSettings(app).sessionToken)
    }

    @Test
    fun routesLoadAndAPickedRouteIsKeptWithItsConfig() {
        val vm = signedIn()
        // Routes keep the server's order, so index 1 is the Germany route.
        assertEquals(listOf("standin-finland", "standin-germany", "standin-awg", "standin-mobile"), vm.value().routes.map { it.id })
        val germany = vm.value().routes[1]
        vm.selectRoute(germany)
        assertEquals(germany.id, vm.value().selectedRoute?.id)
        val settings = AppSettings(app)
        assertEquals(germany.id, settings.selectedRouteId)
        // The stored engine config must carry the picked route's server port, 443.
        assertTrue(settings.lastVpnConfig!!.contains("\"server_port\":443"))
    }

    @Test
    fun checkRoutesProbesEveryRouteAndChoosesAReachableOne() {
        val vm = signedIn()
        vm.checkRoutes()
        // The check is done when all four routes have a result and probing has stopped.
        waitFor("route check") { vm.value().probeResults.size == 4 && !vm.value().probingRoutes }
        // An AWG route gets no connection attempt (its UDP needs a handshake): the others answer.
        assertEquals(listOf("standin-awg"), vm.value().probeResults.filter { !it.reachable }.map { it.route.id })
        // The selection ends on one of the routes that answered.
        assertTrue(vm.value().selectedRoute?.id in setOf("standin-finland", "standin-germany"))
    }

    @Test
    fun onAMobileNetworkAutoTakesTheMobileRoute() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(cellular).addCapability(it) }
        // The active network is marked cellular, validated and with internet before the view model
        // starts. The automatic choice must then land on the route of kind mobile_fallback.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, cellular)
        val vm = signedIn()
        waitFor("mobile route") { vm.value().selectedRoute?.kind == "mobile_fallback" }
    }

    @Test
    fun splitTunnelSelectionReachesTheEngineConfig() {
        // Installs a package that the split-tunnel list can hold.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        val vm = signedIn()
        vm.setSplitTunnelMode(SplitTunnelMode.IncludeSelected)
        vm.toggleSplitTunnelPackage("org.example.browser")
        val config = AppSettings(app).lastVpnConfig!!
        // No wait is needed here: the toggle has written the config by the time it returns.
        assertTrue(config, config.contains("\"include_package\":[\"org.example.browser\"]"))
        vm.toggleSplitTunnelPackage("org.example.browser")
        // With nothing selected, "only the selected apps" has no config to run.
        assertNull(AppSettings(app).lastVpnConfig)
    }

    @Test
    fun deviceRenameAndRevokeOfThisDeviceSignsOut() = runBlocking {
        val vm = signedIn()
        val key = AppSettings(app).deviceInstallId
        vm.renameDevice(key, "Pixel")
        assertEquals("Pixel", StandInServer.devices.values.single().single().name)
        // Revoking the device this install is registered as signs the user out.
        vm.revokeDevice(key)
        waitFor("signed out") { vm.value().user == null }
    }

    @Test
    fun supportMessageIsSentAndTheChatReloads() {
        val vm = signedIn()
        vm.updateSupportText("VPN is slow")
        vm.sendSupport()
        waitFor("message shown") { vm.value().supportMessages.map { it.body } == listOf("VPN is slow") }
        // A sent message also clears the input text.
        assertEquals("", vm.value().supportText)
    }

    @Test
    fun adminMessageShowsAndStaysDismissed() {
        val message = StandInServer.publishAdminMessage("notice", "Maintenance", "Tonight")
        val vm = signedIn()
        waitFor("message") { vm.value().adminMessages.any { it.id == message.id } }
        vm.dismissAdminMessage(message.id)
        assertTrue(vm.value().adminMessages.none { it.id == message.id })
        vm.loadAdminMessages()
        // With no state change to wait for, the main looper is idled ten times, about 700 ms in
        // all (10 × (50 + 20)), before the check.
        repeat(10) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(20) }
        assertTrue(vm.value().adminMessages.none { it.id == message.id })
    }

    @Test
    fun telemetryQueuedEventsAreDeliveredOnRetry() {
        val vm = signedIn()
        vm.retryTelemetryDelivery()
        // Delivery is done when it is no longer busy and has a delivery time.
        waitFor("delivery") { !vm.value().telemetryDeliveryBusy && vm.value().telemetryLastDeliveredAtMs > 0 }
        assertTrue(StandInServer.telemetry.any { it["eventType"].toString().contains("mobile_routes_loaded") })
    }

    @Test
    fun anUpdateCheckShowsTheReleaseAndLaterHidesItUntilTheNextManualCheck() {
        // Version code 44 is published before sign-in.
        StandInServer.publishRelease("0.1.43", 44, byteArrayOf(1, 2, 3))
        val vm = signedIn()
        vm.checkAppUpdate(manual = true)
        waitFor("update card") { vm.value().appUpdate?.release?.versionCode == 44 }
        waitFor("shown event") { StandInServer.updateEvents.any { it["event"].toString().contains("shown") } }
        vm.dismissOptionalUpdate()
        assertNull(vm.value().appUpdate)
        // Dismissing stores 44 as the dismissed version code, yet a manual check shows the card
        // again.
        assertEquals(44, AppSettings(app).dismissedUpdateVersionCode)
        vm.checkAppUpdate(manual = true)
        waitFor("card again") { vm.value().appUpdate != null }
    }

    @Test
    fun aRevokedSessionIsClearedOnRestore() {
        // The stored token matches no session on StandInServer. Restore must clear it, leave no
        // user and set a message.
        AppSettings(app).sessionToken = "revoked-token"
        val vm = StandInHost.viewModel<MainViewModel>()
        waitFor("restore") { !vm.value().initializing }
        assertNull(vm.value().user)
        assertNull(AppSettings(app).sessionToken)
        assertNotNull(vm.value().message)
    }

    companion object {
        /**
         * Stopped once after all tests, while StandInHost starts and finishes around each test.
         */
        @AfterClass @JvmStatic
        fun stopServer() = StandInServer.stop()
    }
}
