/*
 * Runs one queue flush as a WorkManager job and maps the outcome to a WorkManager result.
 */
package com.calmeto.app.data

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ConnectionSessionDeliveryWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val settings = AppSettings(applicationContext)
        // Without a session token or queued events there is nothing to send, so the job succeeds
        // at once.
        if (settings.sessionToken.isNullOrBlank() || settings.connectionSessionQueueSize() == 0) return Result.success()
        val flush = ConnectionSessionDeliveryQueue(applicationContext, settings).flush()
        // Only retryable errors trigger a retry. Non-retryable errors end as success, so the same
        // failing batch is not retried.
        return if (flush.errorCode != null && flush.retryable) Result.retry() else Result.success()
    }
}
