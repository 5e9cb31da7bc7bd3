@file:JvmName("AdminMessageWorkerKt")

package com.calmeto.app.notifications

import android.content.Context
import com.calmeto.app.data.AppSettings
import com.calmeto.app.data.SatrixApi
import com.calmeto.app.data.SessionTokenLease

suspend fun fetchAdminNotifications(context: Context) {
    val settings = AppSettings(context)
    // Without a session token there is nothing to fetch, and the run ends quietly.
    val sessionToken = SessionTokenLease.capture(settings.sessionToken) ?: return
    val response = SatrixApi(settings, context).adminMessages(
        settings.deviceInstallId,
        "0.1.42",
        "unknown",
        null,
        null,
        sessionToken.token,
    )
    // Drop the result if the session changed while the request was running.
    if (!response.ok || !sessionToken.isCurrent(settings.sessionToken)) return
    // A failed response returns above, so no message is marked shown and the next run tries again.
    AdminMessageNotifier(context, settings).showNew(response.messages)
}
