package com.calmeto.app

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calmeto.app.data.AppReleaseInfo
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.AppUpdateCheckBody
import com.calmeto.app.data.AppUpdateInfo
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.updates.ApkUpdater
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(MainUiState())
    val state: StateFlow<MainUiState> = _state
    private val api = SatrixApi()

    private val settings = AppSettings(application)
    private var appUpdateCheckJob: Job? = null
    private var lastUpdateShownReleaseId: Long? = null

    private fun downloadUpdate(release: AppReleaseInfo) {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    message = null,
                    updateDownloading = true,
                    updateDownload = UpdateDownloadUiState(
                        stage = UpdateDownloadStage.Connecting,
                        totalBytes = release.sizeBytes,
                    ),
                    updateApkPath = null,
                )
            }
            sendUpdateEvent(release, "download_started")
            try {
                // When the total size is unknown, the stage stays at Downloading until the
                // download returns.
                val file = ApkUpdater.download(getApplication(), release) { bytes, total ->
                    _state.update {
                        it.copy(
                            updateDownload = UpdateDownloadUiState(
                                // Once every byte has arrived the file is being verified.
                                stage = if (total != null && bytes == total) UpdateDownloadStage.Verifying
                                else UpdateDownloadStage.Downloading,
                                downloadedBytes = bytes,
                                totalBytes = total,
                            ),
                        )
                    }
                }
                // The pending release is recorded only after the download has returned a file.
                settings.pendingUpdateReleaseId = release.id
                settings.pendingUpdateVersionCode = release.versionCode
                sendUpdateEvent(release, "download_finished")
                _state.update {
                    it.copy(
                        updateDownloading = false,
                        updateDownload = UpdateDownloadUiState(stage = UpdateDownloadStage.AwaitingConfirmation),
                        message = "Обновление проверено. Подтвердите установку в окне Android.",
                        updateApkPath = file.path,
                    )
                }
            } catch (err: CancellationException) {
                // Cancellation is rethrown so it is not reported as a failed download.
                throw err
            } catch (err: Exception) {
                sendUpdateEvent(release, "download_failed", telemetryErrorCode(err))
                _state.update {
                    it.copy(
                        updateDownloading = false,
                        updateDownload = null,
                        message = "Не удалось скачать или проверить обновление. Проверьте интернет и повторите попытку.",
                    )
                }
            }
        }
    }

    fun onUpdateInstallerOpened() {
        val current = _state.value
        sendUpdateEvent(current.appUpdate?.release, "install_started")
    }

    /**
     * Only the prepared file and its progress are cleared; the update offer stays in state.
     */
    fun discardPreparedUpdate() {
        _state.update { it.copy(updateApkPath = null, updateDownload = null) }
    }

    fun checkAppUpdate(manual: Boolean = false) {
        // Only one check runs at a time, so a second call while one is in flight is dropped rather
        // than queued.
        if (appUpdateCheckJob?.isActive == true) return
        val snapshot = captureAuthRequest(requireSession = false) ?: return
        // A manual check clears the dismissed version so a release the user dismissed can be shown
        // again.
        if (manual) settings.dismissedUpdateVersionCode = null
        _state.update { it.copy(updateChecking = true, updateCheckMessage = null) }
        appUpdateCheckJob = viewModelScope.launch {
            // If the auth state changed after the request was captured, the check stops before any
            // network call.
            if (!isAuthRequestCurrent(snapshot)) return@launch
            // The route is read once at launch, so the request reports the route selected when the
            // check started.
            val requestState = _state.value
            val result = try {
                Result.success(
                    api.appUpdateCheck(
                        body = AppUpdateCheckBody(
                            platform = "android",
                            version = "0.1.42",
                            versionCode = 43,
                            minimumSupportedVersionCode = 43,
                            channel = "stable",
                            deviceInstallId = settings.getDeviceInstallId(),
                            networkType = "android_sing_box",
                            capabilities = listOf(
                                "vpn_tunnel", "route_probe",
                                "scheduled_full_diagnostics", "exact_connection_sessions",
                                "durable_connection_sessions",
                                "telemetry", "admin_messages",
                                "app_updates", "in_app_apk_update",
                                "qr_login_approval",
                            ),
                            abi = Build.SUPPORTED_ABIS.firstOrNull()?.takeIf { it in setOf("arm64-v8a", "armeabi-v7a", "x86_64") } ?: "universal",
                            screenClass = if (getApplication<Application>().resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone",
                            routeId = requestState.selectedRoute?.id,
                        ),
                        sessionToken = snapshot.sessionToken,
                    )
                )
            } catch (err: CancellationException) {
                throw err
            } catch (err: Exception) {
                Result.failure(err)
            }
            // The checking flag is cleared before the currency check, so the spinner stops even
            // when the result is discarded.
            _state.update { it.copy(updateChecking = false) }
            if (!isAuthRequestCurrent(snapshot)) return@launch
            result.onSuccess { response ->
                if (!response.ok) {
                    if (manual) _state.update { it.copy(updateCheckMessage = "Не удалось проверить обновления. Повторите попытку.") }
                    // Rejections are recorded for every check, but the user only sees a message on
                    // a manual check. The server error is cut to 80 characters.
                    recordBackgroundFailureTelemetry("mobile_update_check_failed", response.error?.take(80) ?: "update_check_rejected")
                    return@onSuccess
                }
                var info: AppUpdateInfo? = response.update
                if (info.updateAvailable && info.release != null) {
                    // A release that fails validation is treated as no update at all.
                    val safeRelease = runCatching {
                        ApkUpdater.validateRelease(getApplication(), response.update.release!!)
                    }.isSuccess
                    if (!safeRelease) info = null
                } else {
                    info = null
                }
                val dismissed = settings.dismissedUpdateVersionCode
                // A mandatory update is always visible. Otherwise the update stays hidden while
                // its version code matches the dismissed one.
                val visible = info?.takeIf { it.updateAvailable && (it.mandatory || it.release?.versionCode != dismissed) }
                if (info?.mandatory == true) settings.dismissedUpdateVersionCode = null
                _state.update {
                    it.copy(
                        appUpdate = visible,
                        updateApkPath = it.updateApkPath.takeIf { _ -> it.appUpdate?.release?.id == visible?.release?.id },
                        updateCheckMessage = if (manual && info == null) "Установлена последняя версия." else null,
                    )
                }
                // The "shown" event is sent once per release id for the life of this view model,
                // not on every check.
                if (visible != null && visible.release?.id != lastUpdateShownReleaseId) {
                    lastUpdateShownReleaseId = visible.release?.id
                    sendUpdateEvent(visible.release, "shown")
                }
                recordTelemetry("mobile_update_check_completed", response.update.state)
            }.onFailure { err ->
                if (manual) _state.update { it.copy(updateCheckMessage = "Проверка недоступна. Проверьте интернет и повторите попытку.") }
                val code = telemetryErrorCode(err)
                recordBackgroundFailureTelemetry("mobile_update_check_failed", code)
            }
        }
    }
}
