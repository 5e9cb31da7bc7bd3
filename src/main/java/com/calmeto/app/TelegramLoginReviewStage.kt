/*
 * Stages that the Telegram login review screen can be in.
 */
package com.calmeto.app

enum class TelegramLoginReviewStage {
    AwaitingConfirmation,
    WaitingForPreviousAttempt,
    Submitting,
    ReviewingAccount,
}
