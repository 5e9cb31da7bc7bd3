/*
 * Telegram login review screen state, with optional account name and masked contact.
 */
package com.calmeto.app

data class TelegramLoginReviewUiState(
    val stage: TelegramLoginReviewStage,
    val accountName: String? = null,
    val maskedContact: String? = null,
)
