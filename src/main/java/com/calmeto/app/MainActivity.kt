/*
 * Hosts the app's Compose screen and sends every action that needs system UI (VPN consent, install
 * permission and the package installer, runtime permissions, camera and image pickers) through
 * activity-result launchers registered as fields. Their callbacks report back to MainViewModel and
 * QrLoginViewModel. Incoming intent data is cleared and offered as a login app link. The installer
 * opens automatically when the view model reports a downloaded APK path not yet handled. A
 * one-time location disclosure runs before the notification request, and rootless sharing needs a
 * Wi-Fi permission and a connected VPN before the service is started.
 */
package com.calmeto.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.TelegramLoginAppLinkParser
import com.calmeto.app.qr.QrLoginViewModel
import com.calmeto.app.ui.theme.SatrixTheme
import com.calmeto.app.vpn.RootlessShareState
import com.calmeto.app.vpn.RootlessShareStatus
import com.calmeto.app.vpn.SatrixVpnService
import com.calmeto.app.vpn.VpnStateStore
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal val viewModel: MainViewModel by viewModels()
    internal val qrLoginViewModel: QrLoginViewModel by viewModels()
    /**
     * True only while a consent dialog launched by requestVpnStart is open, so the result callback
     * acts only on results that method asked for.
     */
    private var pendingVpnStart = false
    /**
     * Last APK path whose install flow was started. The LaunchedEffect compares it with
     * state.updateApkPath, and it is saved in the instance state, so each path opens automatically
     * only once.
     */
    private var handledUpdatePath: String? = null
    /**
     * Blocks a second installer coroutine while one runs. It is set before the launch and cleared
     * in the coroutine's finally block, even when installPreparedUpdate throws.
     */
    private var openingInstaller = false
    internal var installerMessage by mutableStateOf<String?>(null)

    /**
     * The result code doesn't carry the grant, so on Android 8+ the grant is checked again. If it
     * is still missing, a message is set; otherwise the prepared update is opened at once.
     */
    private val installPermissionLauncher = registerForActivityResult(StartActivityForResult()) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            installerMessage = "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043d\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0430. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c\u00bb, \u043a\u043e\u0433\u0434\u0430 \u0431\u0443\u0434\u0435\u0442\u0435 \u0433\u043e\u0442\u043e\u0432\u044b."
        } else {
            openPreparedUpdate()
        }
    }
    /**
     * Any return from the installer, installed or cancelled, sets the same message; the result
     * code is not read.
     */
    internal val updateInstallerLauncher = registerForActivityResult(StartActivityForResult()) {
        installerMessage = "\u0415\u0441\u043b\u0438 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430, \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c\u00bb \u0435\u0449\u0451 \u0440\u0430\u0437. \u0424\u0430\u0439\u043b \u0443\u0436\u0435 \u0441\u043a\u0430\u0447\u0430\u043d."
    }
    /**
     * The start goes ahead if the user approved, or if prepare now returns null because consent is
     * already held; otherwise denial is reported. The flag is cleared first so a stray later
     * result is ignored.
     */
    private val vpnPermissionLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (pendingVpnStart) {
            pendingVpnStart = false
            if (result.resultCode == Activity.RESULT_OK || VpnService.prepare(this) == null) {
                viewModel.startVpn()
            } else {
                viewModel.onVpnPermissionDenied()
            }
        }
    }
    /**
     * The grant result is not used.
     */
    private val notificationPermissionLauncher = registerForActivityResult(RequestPermission()) { }
    private val coverageSettings by lazy { AppSettings(this) }
    internal var showCoverageDisclosure by mutableStateOf(false)
    internal var showVpnShare by mutableStateOf(false)
    /**
     * Reads the grant for the same permission requestVpnShare checks. A coarse-location grant
     * alone doesn't count. On denial an error state is published and the service is not started.
     */
    private val sharePermissionLauncher = registerForActivityResult(RequestMultiplePermissions()) { grants ->
        val nearby = grants[if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }] == true
        if (nearby) startVpnShare() else RootlessShareStatus.mutable.value = RootlessShareState(
            "error", "\u0414\u043b\u044f \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f Wi-Fi-\u0441\u0435\u0442\u0438 \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u043e\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435. \u0420\u0430\u0437\u0434\u0430\u0447\u0430 \u043d\u0435 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430."
        )
    }
    /**
     * Either precision enables coverage. For example, if the user picks approximate location, only
     * coarse is true and it is still enabled. The notification request then follows, so the two
     * prompts never overlap.
     */
    private val coveragePermissionLauncher = registerForActivityResult(RequestMultiplePermissions()) { grants ->
        coverageSettings.coverageLocationEnabled =
            grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        requestNotificationPermission()
    }
    /**
     * A cancelled capture yields null, which is passed on as it is.
     */
    private val qrCameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) {
        qrLoginViewModel.handleCameraResult(it)
    }
    /**
     * A cancelled pick yields a null Uri, which is passed on as it is.
     */
    private val qrImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) {
        qrLoginViewModel.handleImageResult(it)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps handledUpdatePath across recreation so a rotated activity doesn't open the
        // installer again for the same APK.
        outState.putString("handledUpdatePath", handledUpdatePath)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before setContent so the first LaunchedEffect run compares against the saved
        // path.
        handledUpdatePath = savedInstanceState?.getString("handledUpdatePath")
        // consumeDeepLink clears the intent's data, so a later read of the same intent finds
        // nothing to handle.
        consumeDeepLink(intent)?.let(::handleDeepLink)
        // The disclosure shows until the prompt is marked seen. Until then, the notification
        // request waits for accept or decline.
        showCoverageDisclosure = !coverageSettings.coverageLocationPromptSeen
        if (!showCoverageDisclosure) requestNotificationPermission()
        lifecycleScope.launch {
            // observeMainState runs only while resumed; repeatOnLifecycle cancels it on pause and
            // starts it again on each resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) { observeMainState(this@MainActivity) }
        }
        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            // Keyed on the path, so the effect runs again whenever a different APK path appears.
            LaunchedEffect(state.updateApkPath) {
                val path = state.updateApkPath
                if (path != null && path != handledUpdatePath) openPreparedUpdate()
            }
            SatrixTheme(state.appearance) { MainContent(state) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Data is read and cleared before setIntent stores this intent, so the stored copy carries
        // no link.
        val raw = consumeDeepLink(intent)
        super.onNewIntent(intent)
        setIntent(intent)
        raw?.let(::handleDeepLink)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume because the service may have changed state while the activity was
        // hidden.
        viewModel.syncVpnStatus()
    }

    internal fun requestVpnStart() {
        // Marked as connecting before any consent dialog, so the UI shows progress while the
        // dialog is open. A null from prepare means consent is held, and the start goes ahead
        // directly.
        viewModel.markVpnConnecting()
        val intent = VpnService.prepare(this)
        if (intent != null) {
            pendingVpnStart = true
            vpnPermissionLauncher.launch(intent)
        } else {
            viewModel.startVpn()
        }
    }

    internal fun requestQrLoginScan() {
        // With no camera, the scanner opens with false and a message, not the camera path.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            qrLoginViewModel.openScanner(
                false,
                "\u041d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435 \u043d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e\u0439 \u043a\u0430\u043c\u0435\u0440\u044b. \u0412\u0441\u0442\u0430\u0432\u044c\u0442\u0435 QR-\u0441\u0442\u0440\u043e\u043a\u0443 \u0432\u0440\u0443\u0447\u043d\u0443\u044e.",
            )
            return
        }
        qrLoginViewModel.openScanner(true)
    }

    internal fun launchQrCamera() {
        // If beginExternalScan refuses, nothing is launched. A throw from launch, such as
        // ActivityNotFoundException, is reported through externalScanLaunchFailed.
        if (!qrLoginViewModel.beginExternalScan()) return
        try {
            qrCameraLauncher.launch(null)
        } catch (_: Exception) {
            qrLoginViewModel.externalScanLaunchFailed(
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u0443\u044e \u043a\u0430\u043c\u0435\u0440\u0443. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435 \u0438\u043b\u0438 \u0432\u0441\u0442\u0430\u0432\u044c\u0442\u0435 QR-\u0441\u0442\u0440\u043e\u043a\u0443."
            )
        }
    }

    internal fun launchQrImage() {
        // Same guard and failure path as launchQrCamera, using the system content picker limited
        // to images.
        if (!qrLoginViewModel.beginExternalScan()) return
        try {
            qrImageLauncher.launch("image/*")
        } catch (_: Exception) {
            qrLoginViewModel.externalScanLaunchFailed(
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u044b\u0431\u043e\u0440 \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0439. \u0412\u0441\u0442\u0430\u0432\u044c\u0442\u0435 QR-\u0441\u0442\u0440\u043e\u043a\u0443 \u0432\u0440\u0443\u0447\u043d\u0443\u044e."
            )
        }
    }

    internal fun installUpdate() {
        installerMessage = null
        val prepared = viewModel.state.value.updateApkPath
        // A downloaded APK is reused; with no path yet, the view model downloads it.
        if (prepared != null) openPreparedUpdate() else viewModel.downloadAndInstallUpdate()
    }

    private fun openPreparedUpdate() {
        // Returns early if an installer launch is running, or if the path or release is missing.
        if (openingInstaller) return
        val state = viewModel.state.value
        val path = state.updateApkPath ?: return
        val release = state.appUpdate?.release ?: return
        // Set before the permission check, so the LaunchedEffect doesn't fire again for this path
        // while the user is in settings. The settings callback calls back into this method
        // instead.
        handledUpdatePath = path
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            installerMessage = "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 CALMETO \u0443\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f, \u0437\u0430\u0442\u0435\u043c \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435."
            try {
                // Opens the unknown-sources screen for this package only; if no activity can show
                // it, a fallback message is set.
                installPermissionLauncher.launch(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (_: Exception) {
                installerMessage = "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 Android \u2192 \u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439 \u2192 CALMETO. \u0417\u0430\u0442\u0435\u043c \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c\u00bb."
            }
            return
        }
        openingInstaller = true
        lifecycleScope.launch {
            try {
                val opened = installPreparedUpdate(path, this@MainActivity, release)
                // The boolean from installPreparedUpdate chooses between the two messages.
                installerMessage = if (opened) {
                    "Если установщик не открылся, вернитесь и нажмите «Установить»"
                } else {
                    "Не удалось открыть установщик. Нажмите «Установить» ещё раз."
                }
            } finally {
                openingInstaller = false
            }
        }
    }

    internal fun requestVpnShare() {
        // Below Android 8, the state is set to "unavailable" and no permission is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            RootlessShareStatus.mutable.value = RootlessShareState(
                "unavailable", "\u0420\u0430\u0437\u0434\u0430\u0447\u0430 \u0431\u0435\u0437 root \u0442\u0440\u0435\u0431\u0443\u0435\u0442 Android 8 \u0438\u043b\u0438 \u043d\u043e\u0432\u0435\u0435.")
            return
        }
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else Manifest.permission.ACCESS_FINE_LOCATION
        // On Android 13+ only NEARBY_WIFI_DEVICES is requested. Older versions request fine and
        // coarse location together, but only fine is checked here and in the callback.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            sharePermissionLauncher.launch(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(permission)
                else arrayOf(permission, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        } else startVpnShare()
    }

    private fun startVpnShare() {
        // Only the exact state "connected" passes; any other value publishes an error.
        if (VpnStateStore.state != "connected") {
            RootlessShareStatus.mutable.value = RootlessShareState(
                "error", "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 VPN.")
            return
        }
        val service = Intent(this, SatrixVpnService::class.java)
            .setAction("com.calmeto.app.vpn.SHARE_START")
        // The share action string tells SatrixVpnService to start sharing.
        startService(service)
    }

    private fun requestNotificationPermission() {
        // Below Android 13 there is no runtime notification permission, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    internal fun acceptCoverageLocation() {
        // Marked seen before launching, so the disclosure won't show again even if the activity is
        // recreated before the result arrives.
        coverageSettings.coverageLocationPromptSeen = true
        showCoverageDisclosure = false
        // The result handler stores the choice and then asks for notifications.
        coveragePermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    internal fun declineCoverageLocation() {
        coverageSettings.coverageLocationPromptSeen = true
        // Declining stores coverage as off and moves straight on to the notification request.
        coverageSettings.coverageLocationEnabled = false
        showCoverageDisclosure = false
        requestNotificationPermission()
    }

    private fun consumeDeepLink(intent: Intent?): String? {
        // A null intent or missing data returns null, and the caller does nothing.
        val raw = intent?.data?.toString()
        intent?.data = null
        return raw
    }

    private fun handleDeepLink(rawValue: String) {
        // A null from the parser means the value isn't a login link, and it is ignored.
        val request = TelegramLoginAppLinkParser.parse(rawValue) ?: return
        if (!viewModel.offerTelegramLogin(request)) return
        // If the QR view model can't prepare for an account change, the login just offered is
        // cancelled.
        if (!qrLoginViewModel.prepareForAccountChange()) {
            viewModel.cancelTelegramLogin()
        }
    }
}
