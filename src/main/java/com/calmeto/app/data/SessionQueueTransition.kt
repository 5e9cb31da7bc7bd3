package com.calmeto.app.data

/**
 * Returned by SessionQueueOwnership.transition for the stored token state.
 */
enum class SessionQueueTransition {
    /** The current token still matches the requested one; keep the queue. */
    PRESERVE,

    /** No token is present or it differs from the requested one; clear the queue after writing. */
    CLEAR_AFTER_WRITE,

    /** The stored token could not be read; neither preserve nor clear, retry later. */
    RETRY_LATER,
}
