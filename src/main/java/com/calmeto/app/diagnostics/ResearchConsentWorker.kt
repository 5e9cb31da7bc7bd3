/*
 * Sends a one-time consent record, holding the install id and consent version, to the research
 * endpoint, authorised by the session token captured at the start. With no session the work ends
 * at once as a success. A failed call is retried only while attempts remain and the same token is
 * still current.
 */
package com.calmeto.app.diagnostics

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.ResearchRequest
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.SessionTokenLease
import java.util.concurrent.CancellationException

class ResearchConsentWorker(
  context: Context,
  parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
  override suspend fun doWork(): Result {
    val settings = AppSettings(applicationContext)
    // Returning success here means no retry is scheduled while no session exists.
    val token = SessionTokenLease.capture(settings.sessionToken) ?: return Result.success()
    try {
      SatrixApi(settings, applicationContext).research(
        ResearchRequest("consent", settings.deviceInstallId, settings.researchConsentVersion),
        token.token,
      )
    } catch (error: CancellationException) {
      // Cancellation is rethrown so that stopping the worker is not mistaken for a failed call and
      // turned into a retry.
      throw error
    } catch (_: Exception) {
      // runAttemptCount starts at 0, so attempts 0, 1 and 2 can retry; a failure on the fourth
      // attempt, or after the token has changed, gives up as success.
      return if (runAttemptCount < 3 && token.isCurrent(settings.sessionToken)) {
        Result.retry()
      } else {
        Result.success()
      }
    }
    return Result.success()
  }
}
