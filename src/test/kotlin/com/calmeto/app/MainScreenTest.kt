package com.calmeto.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.assertIsNotEnabled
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
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun start() {
        StandInHost.start()
        // The compose test clock draws the frames here.
        ShadowChoreographer.setPaused(false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private lateinit var activity: ActivityController<MainActivity>

    @After
    fun end() {
        activity.pause().stop().destroy()
        StandInHost.finish()
    }

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The main looper (coroutines resuming on it) and the compose clock (recompositions) run together. */
    private fun waitWithFrames(what: String, condition: () -> Boolean) =
        StandInHost.waitFor(what) { compose.mainClock.advanceTimeByFrame(); condition() }

    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    private fun clickInTab(tab: String, text: String) {
        compose.onNodeWithTag("tab_$tab").performClick()
        scrollTo(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun signInByEmailCode(email: String = "screen@example.org") {
        waitForText("ПОЛУЧИТЬ КОД")
        compose.onNodeWithText("ПОЛУЧИТЬ КОД").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        compose.onNodeWithText("ПОЛУЧИТЬ КОД").performClick()
        compose.waitUntil(20_000) { StandInServer.emailCodes.containsKey(email) }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(StandInServer.emailCodes.getValue(email))
        compose.onNodeWithText("ВОЙТИ").performClick()
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithTag("tab_Home").assertExists() }.isSuccess }
    }

    @Test
    fun signInWithAnEmailCodeTypedIntoTheAuthScreen() {
        signInByEmailCode()
        waitForText("Готов к подключению")
    }

    @Test
    fun eachTabShowsItsPanelAndAServerCanBePicked() {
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
        StandInServer.publishRelease("0.1.44", 44, StandInHost.apk().readBytes())
        // The user has let the app install updates.
        shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager).setCanRequestPackageInstalls(true)
        signInByEmailCode()
        waitForText("УСТАНОВИТЬ")
        compose.onNodeWithText("УСТАНОВИТЬ").performClick()
        waitWithFrames("installer opened") { StandInServer.updateEvents.any { it["event"].toString().contains("install_started") } }
        assertEquals("application/vnd.android.package-archive", shadowOf(activity.get()).nextStartedActivity.type)
    }

    @Test
    fun theUpdateLinkOpensInTheBrowser() {
        StandInServer.publishRelease("0.1.44", 44, StandInHost.apk().readBytes())
        signInByEmailCode()
        waitForText("Скачать обновление")
        compose.onNodeWithText("Скачать обновление").performScrollTo().performClick()
        assertEquals(UPDATE_HELP_URL, shadowOf(activity.get()).nextStartedActivity.dataString)
    }

    @Test
    // Robolectric freezes a dialog's text field on a screen sized by w/h qualifiers (robolectric#8460): a tablet size here.
    @Config(qualifiers = "xlarge-port")
    fun thisDeviceIsRenamedFromTheProfile() {
        signInByEmailCode()
        clickInTab("Profile", "Переименовать")
        compose.onNode(hasSetTextAction() and hasText("Например: Рабочий ноутбук")).performTextReplacement("Pixel")
        compose.onNodeWithText("Сохранить").performClick()
        waitWithFrames("renamed") { StandInServer.devices.values.flatten().any { it.name == "Pixel" } }
    }

    @Test
    fun theAppearanceSwitchesToClassicAndBack() {
        signInByEmailCode()
        clickInTab("Profile", "КЛАССИКА")
        waitWithFrames("classic") { activity.get().viewModel.state.value.appearance == AppAppearance.Classic }
        scrollTo("Минимал")
        compose.onNodeWithText("Минимал").performClick()
        waitWithFrames("minimal") { AppSettings(activity.get()).appearance == AppAppearance.Minimal }
    }

    @Test
    fun theExtraLocationsLinkOpensTheOrderChat() {
        signInByEmailCode()
        clickInTab("Servers", "Выбрать доплокацию в Telegram")
        assertEquals("https://app.vendor.example/auth/telegram/start", shadowOf(activity.get()).nextStartedActivity.dataString)
    }

    companion object {
        @AfterClass @JvmStatic
        fun stopServer() = StandInServer.stop()
    }
}
