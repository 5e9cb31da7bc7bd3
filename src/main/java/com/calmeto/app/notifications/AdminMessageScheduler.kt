/*
 * Registers one periodic background job that fetches admin messages every 15 minutes, and only
 * while a network connection is available.
 */
package com.calmeto.app.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object AdminMessageScheduler {
    fun schedule(context: Context) {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequestBuilder<AdminMessageWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // KEEP leaves an already-scheduled job with this name untouched, so calling schedule
        // repeatedly does not reset its timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "calmeto-admin-messages-v1",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
