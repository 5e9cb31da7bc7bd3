/*
 * Robolectric UI tests that drive MainActivity's Compose screen end to end against StandInServer,
 * which StandInHost starts and finishes around each test. Each test signs in through the email
 * code form. It then clicks tabs and items by test tag or visible text, and waits for screen text,
 * view-model state, AppSettings or the records StandInServer keeps (email codes, tickets, devices,
 * sessions, update events). Plain waits give up after 20 seconds. Waits through
 * StandInHost.waitFor advance the compose clock one frame per poll, so the main looper and
 * recomposition move together. The server itself is stopped once, after the whole class.
 */
package com.calmeto.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.assertIsNotEnabled
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import java.time.Duration
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.calmeto.app.data.AppAppearance
import com.calmeto.app.data.AppSettings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.robolectric.Robolectric
import com.calmeto.standin.StandInHost
import com.calmeto.standin.StandInServer
import com.calmeto.app.vpn.RootlessShareStatus
import com.calmeto.app.vpn.SatrixVpnService
import com.calmeto.app.vpn.VpnStateStore
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import com.calmeto.app.data.ConnectionSessionDeliveryQueue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.shadows.ShadowVpnService
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** Screen jobs through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MainScreenTest {
    /**
     * An empty rule launches no activity: Robolectric builds MainActivity in start, and the rule
     * only finds the Compose hierarchy it sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun start() {
        StandInHost.start()
        // The compose test clock draws the frames here.
        ShadowChoreographer.setPaused(false)
        // setup() takes the activity through create, start and resume, so the screen is composed
        // before each test body runs.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private lateinit var activity: ActivityController<MainActivity>

    @After
    fun end() {
        // The activity is taken down in lifecycle order before StandInHost.finish is called.
        activity.pause().stop().destroy()
        StandInHost.finish()
    }

    /**
     * Matches substrings, so any node that contains the text counts; the wait fails after 20
     * seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The main looper (coroutines resuming on it) and the compose clock (recompositions) run together. */
    private fun waitWithFrames(what: String, condition: () -> Boolean) =
        StandInHost.waitFor(what) { compose.mainClock.advanceTimeByFrame(); condition() }

    /**
     * Scrolls the single node that has a scroll action until a node with this text is in view. If
     * more than one node matches hasScrollAction, onNode fails.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /**
     * Tabs are found by the tag tab_ followed by the tab's name, and the item is scrolled into
     * view before it is clicked.
     */
    private fun clickInTab(tab: String, text: String) {
        compose.onNodeWithTag("tab_$tab").performClick()
        scrollTo(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * The get-code button must start disabled while the email is empty. The first text field takes
     * the email, and the second takes the code StandInServer recorded for it. codeSent runs after
     * that code exists and before it is typed. The helper returns once the Home tab exists.
     */
    private fun signInByEmailCode(email: String = "screen@example.org", codeSent: () -> Unit = {}) {
        waitForText("ПОЛУЧИТЬ КОД")
        compose.onNodeWithText("ПОЛУЧИТЬ КОД").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        compose.onNodeWithText("ПОЛУЧИТЬ КОД").performClick()
        compose.waitUntil(20_000) { StandInServer.emailCodes.containsKey(email) }
        codeSent()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(StandInServer.emailCodes.getValue(email))
        compose.onNodeWithText("ВОЙТИ").performClick()
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithTag("tab_Home").assertExists() }.isSuccess }
    }

    @Test
    fun signInWithAnEmailCodeTypedIntoTheAuthScreen() {
        signInByEmailCode {
            // The view model is read from the live activity, so the check sees the same state the
            // screen draws.
            val vm = activity.get().viewModel
            waitWithFrames("code sent") { vm.state.value.message == "Код отправлен." }
            // The status line stays while the VPN's state does not change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertEquals("Код отправлен.", vm.state.value.message)
        }
        waitForText("Готов к подключению")
    }

    @Test
    fun eachTabShowsItsPanelAndAServerCanBePicked() {
        // Visits Servers, Home, Apps, Support and Profile in turn. The picked route's name must
        // show on Home, and the support text must arrive as a message in one of StandInServer's
        // tickets.
        signInByEmailCode()
        compose.onNodeWithTag("tab_Servers").performClick()
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithTag("route_standin-germany").assertExists() }.isSuccess }
        compose.onNodeWithTag("route_standin-germany").performClick()
        compose.onNodeWithTag("tab_Home").performClick()
        waitForText("Германия")
        compose.onNodeWithTag("tab_Apps").performClick()
        waitForText("Выбрано: 0")
        compose.onNodeWithTag("tab_Support").performClick()
        compose.onNodeWithTag("support_text").performTextInput("Нужна помощь")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitUntil(20_000) { StandInServer.tickets.values.any { t -> t.messages.any { it.body == "Нужна помощь" } } }
        compose.onNodeWithTag("tab_Profile").performClick()
        waitForText("Аккаунт".uppercase())
    }

    @Test
    fun eachTabLabelFitsInFull() {
        signInByEmailCode()
        MainTab.entries.forEach { tab ->
            val layouts = mutableListOf<TextLayoutResult>()
            // A label's text node is the child of the node tagged tab_<name>. It passes when its
            // widest unbroken width (max intrinsic) is no more than the layout's max width
            // constraint, so no label wraps or is clipped.
            compose.onNode(hasParent(hasTestTag("tab_${tab.name}")), useUnmergedTree = true)
                .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            assertTrue(tab.name, layouts.single().let { it.multiParagraph.intrinsics.maxIntrinsicWidth <= it.layoutInput.constraints.maxWidth })
        }
    }

    @Test
    fun theResearchDisclosureStaysOpenUntilItIsAnswered() {
        signInByEmailCode()
        clickInTab("Profile", "Исследование доступности VPN")
        // The research switch is the one switch that is off.
        compose.onNode(isOff()).performClick()
        waitForText("Кратко и честно")
        // A status line appears above the list's items.
        val vm = activity.get().viewModel
        // Turning off an unrelated setting forces that status line while the disclosure is open.
        // The agree button must still work and store consent version 1.
        vm.setAutoMobileRouteEnabled(false)
        waitWithFrames("status line") { vm.state.value.message == "Авто отключен." }
        compose.waitForIdle()
        compose.onNodeWithText("Согласиться").performClick()
        assertEquals(1, AppSettings(activity.get()).researchConsentVersion)
    }

    @Test
    fun theVpnIsSharedOverTheHotspotAndTheShareStops() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The user's consent to the VPN and to nearby Wi-Fi devices, as the system grants them.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        // The system hands each start of the VPN service to it.
        fun startedService() = StandInHost.startedService(SatrixVpnService::class.java)
        signInByEmailCode()
        waitWithFrames("routes") { activity.get().viewModel.state.value.routes.isNotEmpty() }
        compose.onNodeWithText("Подключить").performClick()
        // The service is built from the intent the app sent. The start ids 1 to 4 count the four
        // intents this test delivers: connect, share, stop the share, stop.
        val service = Robolectric.buildService(SatrixVpnService::class.java, startedService()).create().startCommand(0, 1)
        waitWithFrames("connected") { VpnStateStore.state == VpnStateStore.CONNECTED }
        clickInTab("Profile", "Раздать VPN по Wi-Fi")
        compose.onNodeWithText("Создать точку доступа").performClick()
        service.withIntent(startedService()).startCommand(0, 2)
        waitWithFrames("share active") { RootlessShareStatus.state.value.phase == "active" && VpnStateStore.state == VpnStateStore.CONNECTED }
        val share = RootlessShareStatus.state.value
        compose.onNodeWithText("Показать пароли").performClick()
        // The passwords panel must show the Wi-Fi name, the Wi-Fi password and the proxy at port
        // 10889 on the hotspot address.
        listOf("Wi-Fi: ${share.wifiName}", "Пароль Wi-Fi: ${share.wifiPassword}", "Прокси HTTP: ${share.proxyAddress}:10889").forEach(::waitForText)
        // The engine serves the share's proxy on the hotspot's address, to its user only.
        val proxy = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(share.proxyAddress, 10889)))
        val page = Request.Builder().url("https://ya.ru/").build()
        // Without credentials the proxy does not carry the request, so the call fails.
        assertTrue(runCatching { proxy.build().newCall(page).execute().close() }.isFailure)
        proxy.proxyAuthenticator { _, response ->
            response.request.newBuilder().header("Proxy-Authorization", Credentials.basic(share.proxyUser!!, share.proxyPassword!!)).build()
        }
        // With basic credentials taken from the share status, the same request answers 200.
        assertEquals(200, proxy.build().newCall(page).execute().use { it.code })
        compose.onNodeWithText("Остановить раздачу").performClick()
        service.withIntent(startedService()).startCommand(0, 3)
        // The VPN comes back without the share's proxy: its third session (connect, share, stop).
        waitWithFrames("restarted without the share") {
            // Sessions queued by the app are flushed on every poll, so StandInServer sees each
            // connected event.
            runBlocking { ConnectionSessionDeliveryQueue(app).flush() }
            StandInServer.connectionSessions.count { it["event"]!!.jsonPrimitive.content == "connected" } == 3 && VpnStateStore.state == VpnStateStore.CONNECTED
        }
        // After the share stops, nothing accepts connections on port 10889 at the hotspot address.
        assertTrue(runCatching { Socket(share.proxyAddress, 10889).close() }.isFailure)
        service.withIntent(SatrixVpnService.stopIntent(app)).startCommand(0, 4)
        waitWithFrames("disconnected") { VpnStateStore.state == VpnStateStore.DISCONNECTED }
    }

    @Test
    fun anAppIsToggledInTheSplitTunnelList() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager).addResolveInfoForIntent(
            launcher,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Main" } },
        )
        signInByEmailCode()
        compose.onNodeWithTag("tab_Apps").performClick()
        compose.onNodeWithTag("tab_Apps").performClick()
        compose.onNodeWithText("Обновить список приложений").performClick()
        waitForText("org.example.browser")
        compose.onNodeWithTag("app_org.example.browser").performClick()
        waitForText("Выбрано: 1")
    }

    @Test
    fun anUpdateIsDownloadedVerifiedAndHandedToTheInstaller() {
        // Publishes release 0.1.44 with version code 44, whose payload is the bytes of
        // StandInHost.apk().
        StandInServer.publishRelease("0.1.44", 44, StandInHost.apk().readBytes())
        // The user has let the app install updates.
        shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager).setCanRequestPackageInstalls(true)
        signInByEmailCode()
        waitForText("УСТАНОВИТЬ")
        // Profile shows the notice once, among its update items.
        clickInTab("Profile", "УСТАНОВИТЬ")
        waitWithFrames("installer opened") { StandInServer.updateEvents.any { it["event"].toString().contains("install_started") } }
        // The hand-over is an activity start whose intent type is the APK MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(activity.get()).nextStartedActivity.type)
    }

    @Test
    fun theUpdateLinkOpensInTheBrowser() {
        StandInServer.publishRelease("0.1.44", 44, StandInHost.apk().readBytes())
        signInByEmailCode()
        waitForText("Скачать обновление")
        compose.onNodeWithText("Скачать обновление").performScrollTo().performClick()
        // The link starts an activity whose data is UPDATE_HELP_URL.
        assertEquals(UPDATE_HELP_URL, shadowOf(activity.get()).nextStartedActivity.dataString)
    }

    @Test
    // Robolectric freezes a dialog's text field on a screen sized by w/h qualifiers (robolectric#8460): a tablet size here.
    @Config(qualifiers = "xlarge-port")
    fun thisDeviceIsRenamedFromTheProfile() {
        signInByEmailCode()
        // The app loads the account's devices after sign-in.
        waitWithFrames("devices") { activity.get().viewModel.state.value.account?.devices?.isNotEmpty() == true }
        clickInTab("Profile", "Переименовать")
        // The rename dialog's field is found by its hint text, and the new name must reach
        // StandInServer's device record.
        compose.onNode(hasSetTextAction() and hasText("Например: Рабочий ноутбук")).performTextReplacement("Pixel")
        compose.onNodeWithText("Сохранить").performClick()
        waitWithFrames("renamed") { StandInServer.devices.values.flatten().any { it.name == "Pixel" } }
        // An empty name restores the default one.
        compose.onNodeWithText("Переименовать").performClick()
        compose.onNode(hasSetTextAction() and hasText("Например: Рабочий ноутбук")).performTextReplacement("")
        compose.onNodeWithText("Сохранить").performClick()
        // An empty name leaves every device on StandInServer with a null name.
        waitWithFrames("default name") { StandInServer.devices.values.flatten().all { it.name == null } }
    }

    @Test
    fun theAppearanceSwitchesToClassicAndBack() {
        signInByEmailCode()
        clickInTab("Profile", "КЛАССИКА")
        // Classic is checked in view-model state, while the switch back is checked in the stored
        // AppSettings value.
        waitWithFrames("classic") { activity.get().viewModel.state.value.appearance == AppAppearance.Classic }
        scrollTo("Минимал")
        compose.onNodeWithText("Минимал").performClick()
        waitWithFrames("minimal") { AppSettings(activity.get()).appearance == AppAppearance.Minimal }
    }

    @Test
    fun theAccountsLocationsBalanceAndOrderLinkAreShown() {
        // Account data is seeded before sign-in: one rented location of 24 hours, one queued
        // location of 12 hours and a balance of 12,345 kopecks, which Profile shows through
        // formatKopecks.
        val user = StandInServer.user("screen@example.org")
        StandInServer.rentLocation(user, "финляндия", "Финляндия", 24, "active", 99)
        StandInServer.queueLocation(user, "nl", "Нидерланды", 12)
        user.account.balanceKopecks = 12_345
        signInByEmailCode()
        clickInTab("Servers", "Выбрать доплокацию в Telegram")
        // The order button starts an activity whose data is the order link checked here.
        assertEquals("https://app.vendor.example/auth/telegram/start", shadowOf(activity.get()).nextStartedActivity.dataString)
        waitForText("Финляндия · 24 ч")
        waitForText("Нидерланды · 12 ч")
        compose.onNodeWithTag("tab_Profile").performClick()
        waitForText(formatKopecks(12_345))
    }

    companion object {
        /**
         * Stopped once for the whole class, while StandInHost starts and finishes around each
         * test.
         */
        @AfterClass @JvmStatic
        fun stopServer() = StandInServer.stop()
    }
}
