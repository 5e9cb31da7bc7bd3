package com.calmeto.app.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.calmeto.app.data.ApiHttpException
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
            throw error
        } catch (error: ApiHttpException) {
            // Auth failures will not heal by retrying.
            if (error.statusCode == 401 || error.statusCode == 403) Result.success() else Result.retry()
        } catch (error: Exception) {
            // Any other failure retries with backoff. Success only ends this run, and the next
            // period still runs.
            Result.retry()
        }
}
