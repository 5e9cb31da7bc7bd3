/*
 * Registers FullDiagnosticsWorker as one named periodic job that runs every 12 hours within a
 * 2-hour flex window, only while connected and with battery not low.
 */
package com.calmeto.app.diagnostics

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object FullDiagnosticsScheduler {
    private const val UNIQUE_WORK_NAME = "calmeto-full-diagnostics-v1"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()
        val request = PeriodicWorkRequest.Builder(FullDiagnosticsWorker::class.java, 12, TimeUnit.HOURS, 2, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        // The unique name with UPDATE means repeated calls update the one existing job instead of
        // adding duplicates.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
    }
}
