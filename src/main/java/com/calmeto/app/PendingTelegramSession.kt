package com.calmeto.app

import com.calmeto.app.data.MobileUser

/**
 * Private to this file, so only code here can create or read it.
 */
private class PendingTelegramSession(
    val generation: Long,
    val sessionToken: String,
    val user: MobileUser,
)
