package com.calmeto.app.diagnostics

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object NetworkResearchScheduler {
    private const val RESEARCH_WORK_NAME = "calmeto-network-research-v1"
    private const val CONSENT_WORK_NAME = "calmeto-research-consent-v1"

    private fun connected() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** The periodic research run; the worker itself checks the consent each time. */
    fun schedule(context: Context) {
        val request = PeriodicWorkRequest.Builder(NetworkResearchWorker::class.java, 6, TimeUnit.HOURS)
            .setConstraints(connected())
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(RESEARCH_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Reports the stored consent to the server. */
    fun consentChanged(context: Context) {
        val request = OneTimeWorkRequest.Builder(ResearchConsentWorker::class.java)
            .setConstraints(connected())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND keeps a quick off-then-on in order: each change is reported.
        WorkManager.getInstance(context).enqueueUniqueWork(CONSENT_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
