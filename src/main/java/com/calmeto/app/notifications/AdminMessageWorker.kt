/*
 * Runs the periodic admin-message fetch. The worker maps the outcome of fetchAdminNotifications to
 * a WorkManager result, and that function reads the session token, requests the messages and
 * passes them to the notifier.
 */
package com.calmeto.app.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.calmeto.app.BuildConfig
import com.calmeto.app.data.ApiHttpException
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.SessionTokenLease
import java.util.concurrent.CancellationException

class AdminMessageWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        try {
            fetchAdminNotifications(applicationContext)
            Result.success()
        } catch (error: CancellationException) {
            // Rethrowing cancellation lets WorkManager stop the coroutine rather than treat it as
            // a failure to retry.
            throw error
        } catch (error: ApiHttpException) {
            // Auth failures will not heal by retrying.
            if (error.statusCode == 401 || error.statusCode == 403) Result.success() else Result.retry()
        } catch (error: Exception) {
            // Any other failure, such as a network error, schedules a retry with backoff.
            Result.retry()
        }
}

suspend fun fetchAdminNotifications(context: Context) {
    val settings = AppSettings(context)
    // Without a stored session there is nothing to fetch, so the function returns without sending
    // a request.
    val sessionToken = SessionTokenLease.capture(settings.sessionToken) ?: return
    val response = SatrixApi(settings, context).adminMessages(
        settings.deviceInstallId,
        BuildConfig.VERSION_NAME,
        "unknown",
        null,
        null,
        sessionToken.token,
    )
    // Drop the result if the session changed while the request was running.
    if (!response.ok || !sessionToken.isCurrent(settings.sessionToken)) return
    // The notifier itself filters out messages already shown, so refetching the same list posts
    // nothing new.
    AdminMessageNotifier(context, settings).showNew(response.messages)
}
