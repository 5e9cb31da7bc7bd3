package com.calmeto.app

import com.calmeto.app.data.MobileUser

/**
 * Internal to the app module; the view model creates and reads it.
 */
internal class PendingTelegramSession(
    val generation: Long,
    val sessionToken: String,
    val user: MobileUser,
)
