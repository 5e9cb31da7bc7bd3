/*
 * Pairs a generation with a token that only module code can create or read.
 */
package com.calmeto.app

class TelegramLoginAttempt internal constructor(
    val generation: Long,
    internal val token: String,
)
