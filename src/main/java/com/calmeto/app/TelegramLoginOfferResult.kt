/*
 * Outcome of offer: the token awaits review, or was refused.
 */
package com.calmeto.app

internal enum class TelegramLoginOfferResult {
    ReviewRequired,
    RejectedAuthenticated,
    RejectedInvalid,
}
