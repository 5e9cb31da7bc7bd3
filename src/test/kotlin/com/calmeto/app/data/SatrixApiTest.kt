/*
 * Drives SatrixApi against StandInServer under Robolectric. The companion installs StandInKeyStore
 * and starts the server once for the class, and fresh resets it before every test. Most tests sign
 * in through emailSignIn, which reads the code the server recorded, and then use that session
 * token for account, device, support, telemetry, update and QR calls. failure captures thrown
 * exceptions so tests can assert their type and HTTP status. The last test touches only
 * AppSettings, checking how it stores the session token.
 */
package com.calmeto.app.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.calmeto.standin.StandInKeyStore
import com.calmeto.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SatrixApiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val settings = AppSettings(context)
    /**
     * JUnit builds a new instance for each test method, so each test gets its own AppSettings and
     * SatrixApi over the shared application context.
     */
    private val api = SatrixApi(settings, context)

    /**
     * Runs before every test, so each test starts from the server's reset state rather than what
     * another test left, such as an outage status.
     */
    @Before
    fun fresh() = StandInServer.reset()

    /**
     * Returns the exception the suspend block threw, or null when the block completes.
     */
    private fun failure(block: suspend () -> Unit): Throwable? = runBlocking { runCatching { block() }.exceptionOrNull() }

    /**
     * The request must report ok. getValue throws if the server recorded no code for this address,
     * which makes the helper fail early.
     */
    private fun emailSignIn(email: String = "user@example.org"): String = runBlocking {
        assertTrue(api.requestEmailCode(email, null, null).ok)
        api.verifyEmailCode(email, StandInServer.emailCodes.getValue(email)).sessionToken!!
    }

    @Test
    fun emailCodeSignInGivesASessionThatLogoutEnds() = runBlocking {
        val token = emailSignIn()
        val session = api.session(token)
        assertTrue(session.authenticated)
        assertEquals("user@example.org", session.user?.email)
        assertTrue(session.auth.emailEnabled && session.auth.passwordEnabled)
        // 500_00 kopecks is 50,000 kopecks, that is 500 roubles.
        assertEquals(500_00L, api.account(token).wallet.balanceKopecks)
        // After logout both session and account answer 401, so the server itself has ended the
        // token.
        assertTrue(api.logoutWithSessionToken(token).ok)
        assertEquals(401, (failure { api.session(token) } as ApiHttpException).statusCode)
        assertEquals(401, (failure { api.account(token) } as ApiHttpException).statusCode)
    }

    @Test
    fun passwordSignInAndARefusalCarryingTheServersMessage() = runBlocking {
        val user = api.passwordLogin(StandInServer.PASSWORD_LOGIN, StandInServer.PASSWORD)
        assertEquals(StandInServer.PASSWORD_LOGIN, user.user?.login)
        // A refusal arrives as an ApiHttpException, and userMessage carries the server's own text
        // unchanged.
        val refused = failure { api.passwordLogin(StandInServer.PASSWORD_LOGIN, "wrong") } as ApiHttpException
        assertEquals(401, refused.statusCode)
        assertEquals("Неверный логин или пароль.", refused.userMessage)
    }

    @Test
    fun routesAndRenamingAndRevokingThisDevice() = runBlocking {
        val token = emailSignIn()
        assertEquals(listOf("standin-finland", "standin-germany", "standin-awg", "standin-mobile"), api.routes("wifi", null, null, token).routes.map { it.id })
        // single() also asserts that the account lists exactly one device, the one for this
        // session.
        val device = api.account(token).devices.single()
        assertTrue(device.isCurrent)
        assertTrue(api.renameDevice(device.key, "Pixel", token).ok)
        assertEquals("Pixel", api.account(token).devices.single().name)
        // Revoking the current device counts one device and flags it as current, after which the
        // token is refused with 401.
        val revoked = api.revokeDevice(device.key, token)
        assertEquals(1, revoked.revokedCount)
        assertTrue(revoked.currentDeviceRevoked)
        assertEquals(401, (failure { api.account(token) } as ApiHttpException).statusCode)
    }

    @Test
    fun supportChatKeepsWhatWasSent() = runBlocking {
        val token = emailSignIn()
        assertTrue(api.supportChat(token).messages.isEmpty())
        api.sendSupportChatMessage("VPN is slow", token)
        assertEquals(listOf("VPN is slow"), api.supportChat(token).messages.map { it.body })
    }

    @Test
    fun adminMessagesTelemetryUpdateCheckAndResearchConsent() = runBlocking {
        val token = emailSignIn()
        StandInServer.publishAdminMessage("info", "Maintenance", "Tonight")
        assertEquals(listOf("Maintenance"), api.adminMessages(settings.deviceInstallId, "0.1.42", "wifi", sessionToken = token).messages.map { it.title })
        val event = MobileTelemetryEvent(eventType = "mobile_test", deviceInstallId = settings.deviceInstallId, createdAt = "2026-12-16T00:00:00Z")
        assertEquals(1, api.telemetry(listOf(event), token).accepted)
        // The server keeps raw JSON, so the eventType string is read with toString and its quotes
        // are trimmed.
        assertEquals("mobile_test", StandInServer.telemetry.single()["eventType"].toString().trim('"'))
        val check = AppUpdateCheckBody("android", "0.1.42", 43, channel = "stable", deviceInstallId = settings.deviceInstallId, runtime = "android")
        // There is no update until a release with versionCode 44 is published, and then the check,
        // which reports 43, returns it.
        assertFalse(api.appUpdateCheck(check, token).update.updateAvailable)
        StandInServer.publishRelease("0.1.43", 44, byteArrayOf(1, 2, 3))
        assertEquals(44, api.appUpdateCheck(check, token).update.release?.versionCode)
        assertTrue(api.research(ResearchRequest("consent", settings.deviceInstallId, consentVersion = 1), token).ok)
        assertEquals(1, StandInServer.research.size)
    }

    @Test
    fun qrSignInIsInspectedThenApprovedOnceAndSharedLinksApproved() = runBlocking {
        val token = emailSignIn()
        val challenge = StandInServer.issueQrChallenge("Windows PC")
        val payload = QrLoginPayload(challenge.id, challenge.approvalToken)
        assertEquals(challenge.code, api.inspectQrLogin(payload, token).challenge?.verificationCode)
        assertEquals("approved", api.decideQrLogin(payload, true, token).status)
        // A second decision on an already approved challenge gets 409, so a challenge can be
        // decided only once.
        assertEquals(409, (failure { api.decideQrLogin(payload, false, token) } as ApiHttpException).statusCode)
        // The shared-link approval reports "APPROVED" in upper case, while decideQrLogin reports
        // "approved".
        assertEquals("APPROVED", api.approveSharedQr("s".repeat(43), token).status)
    }

    @Test
    fun readsRecoverOverEveryOriginOnlyForGatewayErrorsAndBadBodiesAreProtocolErrors() {
        val token = emailSignIn()
        StandInServer.outageStatus = 503
        StandInServer.requests.clear()
        assertEquals(503, (failure { api.account(token) } as ApiHttpException).statusCode)
        // Each recorded request begins with its host, followed by a space.
        val hosts = StandInServer.requests.map { it.substringBefore(' ') }
        // each origin once on the underlying network's client, then once on the default one
        assertEquals(6, hosts.size)
        assertEquals(setOf("app.vendor.example", "edge.vendor.example", "api.vendor.example"), hosts.toSet())
        StandInServer.outageStatus = 403
        StandInServer.requests.clear()
        // 403 is not a gateway status, so only one request is made.
        assertEquals(403, (failure { api.account(token) } as ApiHttpException).statusCode)
        assertEquals(1, StandInServer.requests.size)
        StandInServer.outageStatus = null
        StandInServer.malformedBodies = true
        // A body the client cannot parse raises ApiProtocolException, not ApiHttpException.
        assertTrue(failure { api.account(token) } is ApiProtocolException)
    }

    @Test
    fun sessionTokenIsStoredEncryptedAndReadBack() {
        settings.sessionToken = "secret-token-value"
        // Reads every raw value in the "calmeto_app" preferences. None may hold the plain token,
        // and at least one must start with "v1.".
        val stored = context.getSharedPreferences("calmeto_app", Context.MODE_PRIVATE).all.values.map { it.toString() }
        assertTrue(stored.none { "secret-token-value" in it })
        assertNotEquals(0, stored.count { it.startsWith("v1.") })
        // A fresh AppSettings reads the token back, so reading does not depend on the instance
        // that wrote it.
        assertEquals("secret-token-value", AppSettings(context).sessionToken)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            // Runs once before any test instance exists, so the key store is in place before any
            // AppSettings is built.
            StandInKeyStore.install()
            StandInServer.start()
        }

        @AfterClass @JvmStatic
        fun stopServer() = StandInServer.stop()
    }
}
