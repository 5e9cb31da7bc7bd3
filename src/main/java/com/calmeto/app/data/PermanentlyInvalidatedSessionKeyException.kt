package com.calmeto.app.data

/**
 * Signals that the stored session key can no longer be used.
 */
internal class PermanentlyInvalidatedSessionKeyException(
    cause: Throwable? = null,
) : Exception(cause)
