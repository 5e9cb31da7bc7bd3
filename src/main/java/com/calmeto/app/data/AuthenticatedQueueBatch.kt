/*
 * Groups queued events of any type with a session token and an owner fingerprint.
 */
package com.calmeto.app.data

class AuthenticatedQueueBatch<T>(
    val events: List<T>,
    val sessionToken: String,
    val ownerFingerprint: String,
)
