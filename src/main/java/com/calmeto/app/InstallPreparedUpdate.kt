package com.calmeto.app

import android.content.Intent
import androidx.core.content.FileProvider
import com.calmeto.app.data.AppReleaseInfo
import com.calmeto.app.updates.ApkUpdater
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the prepared APK once more, then hands it to the system installer through the app's
 * FileProvider (res/xml/update_paths). False when the file fails its checks or no installer opens.
 */
internal suspend fun installPreparedUpdate(path: String, activity: MainActivity, release: AppReleaseInfo): Boolean {
    val file = File(path)
    try {
        withContext(Dispatchers.IO) { ApkUpdater.verify(activity, file, release) }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
        activity.updateInstallerLauncher.launch(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // A file that no longer passes its checks is dropped, so the next tap downloads it again.
        activity.viewModel.discardPreparedUpdate()
        return false
    }
    activity.viewModel.onUpdateInstallerOpened()
    return true
}
