/*
 * Schedules `ConnectionSessionDeliveryWorker` through WorkManager, both as a one-off run and as a
 * 15-minute periodic run. Each uses its own unique work name. Both need a connected network, so
 * delivery waits until the device is online.
 */
package com.calmeto.app.data

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object ConnectionSessionDeliveryScheduler {
    private const val UNIQUE_IMMEDIATE_WORK = "calmeto-connection-sessions-immediate-v1"
    private const val UNIQUE_PERIODIC_WORK = "calmeto-connection-sessions-periodic-v1"

    /**
     * With `KEEP`, a call made while an immediate run is already enqueued or running is ignored.
     * Backoff applies when the worker returns retry, starting at 10 seconds and growing
     * exponentially.
     */
    fun enqueue(context: Context) {
        val request = OneTimeWorkRequestBuilder<ConnectionSessionDeliveryWorker>()
            .setConstraints(constraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_IMMEDIATE_WORK,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun schedulePeriodic(context: Context) {
        val request = PeriodicWorkRequestBuilder<ConnectionSessionDeliveryWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints())
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    private fun constraints(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
}
