/*
 * Runs QrLoginViewModel against StandInServer. Before each test, signedIn starts the host, logs in
 * by password, stores the token and takes the view model from StandInHost, and end finishes the
 * host afterwards. Each test feeds a link, a scanned bitmap or a shared link, polls vm.state
 * through waitForStep until the expected step, and then checks the challenge or approvals the
 * server recorded. A challenge link moves through Review to Result, while a shared link reaches
 * Result directly.
 */
package com.calmeto.app.qr

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.SatrixApi
import com.calmeto.standin.StandInHost
import com.calmeto.standin.StandInServer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Approving a desktop sign-in by QR, through QrLoginViewModel as MainActivity creates it. */
@RunWith(RobolectricTestRunner::class)
class QrLoginViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Assigned in signedIn before every test, so a test never sees it uninitialised.
     */
    private lateinit var vm: QrLoginViewModel

    @Before
    fun signedIn() = runBlocking {
        StandInHost.start()
        val settings = AppSettings(app)
        settings.sessionToken = SatrixApi(settings, app).passwordLogin(StandInServer.PASSWORD_LOGIN, StandInServer.PASSWORD).sessionToken
        vm = StandInHost.viewModel()
    }

    @After
    fun end() = StandInHost.finish()

    /**
     * Hands waitFor the current state along with the condition that the step has been reached.
     */
    private fun waitForStep(step: QrLoginStep) = StandInHost.waitFor("$step", { vm.state.value }) { vm.state.value.step == step }

    /**
     * Builds the same v=1 link shape that QrLoginPayloadParser accepts.
     */
    private fun payload(challenge: StandInServer.QrChallenge) =
        "calmeto://auth/qr-login?v=1&challenge=${challenge.id}&token=${challenge.approvalToken}"

    @Test
    fun aReviewedChallengeIsApproved() {
        val challenge = StandInServer.issueQrChallenge("Windows PC")
        vm.handlePayload(payload(challenge))
        waitForStep(QrLoginStep.Review)
        assertEquals("Windows PC", vm.state.value.challenge?.deviceLabel)
        assertEquals(challenge.code, vm.state.value.challenge?.verificationCode)
        // The approve path confirms the review before deciding, while the deny path below decides
        // without confirming.
        vm.confirmReview(true)
        vm.decide(true)
        waitForStep(QrLoginStep.Result)
        assertEquals("approved", challenge.status)
    }

    @Test
    fun aChallengeIsDenied() {
        val challenge = StandInServer.issueQrChallenge("Windows PC")
        vm.handlePayload(payload(challenge))
        waitForStep(QrLoginStep.Review)
        vm.decide(false)
        waitForStep(QrLoginStep.Result)
        assertEquals("denied", challenge.status)
    }

    @Test
    fun aQrImageIsDecodedToTheReview() {
        val challenge = StandInServer.issueQrChallenge("Windows PC")
        val matrix = QRCodeWriter().encode(payload(challenge), BarcodeFormat.QR_CODE, 400, 400)
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        // Module cells are opaque black and the rest are -1, which is opaque white in ARGB.
        for (x in 0 until 400) for (y in 0 until 400) bitmap.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else -1)
        // The scanner is opened and an external scan begun before the camera result is handed
        // over, matching the order the screen uses.
        vm.openScanner(true)
        vm.beginExternalScan()
        vm.handleCameraResult(bitmap)
        waitForStep(QrLoginStep.Review)
        assertEquals(challenge.id, vm.state.value.challenge?.challengeId)
    }

    @Test
    fun aSharedLinkFromTheScannerIsApproved() {
        vm.openScanner(true)
        // A shared link skips Review and goes straight to Result, and the server records its
        // 43-character token.
        vm.handleScannerPayload("https://qr-host.example/connect/windows/" + "s".repeat(43))
        waitForStep(QrLoginStep.Result)
        assertEquals(listOf("s".repeat(43)), StandInServer.sharedQrApprovals)
        assertNull(vm.state.value.error)
    }

    @Test
    fun aMalformedPayloadEndsInTheOverlaysError() {
        // Version 2 is refused by the parser, so the error is set with no waiting and no challenge
        // is loaded.
        vm.handlePayload("calmeto://auth/qr-login?v=2&challenge=x&token=y")
        assertNotNull(vm.state.value.error)
        assertEquals(null, vm.state.value.challenge)
    }

    companion object {
        @AfterClass @JvmStatic
        fun stopServer() = StandInServer.stop()
    }
}
