/*
 * Decides what happens to a session-bound queue and checks who owns it. transition maps a token
 * read result and a requested token to a SessionQueueTransition. fingerprint hashes a token, and
 * isOwnedBy and canAcknowledge compare stored fingerprints against that hash.
 */
package com.calmeto.app.data

import java.security.MessageDigest

object SessionQueueOwnership {
    fun transition(
        current: SessionTokenReadState,
        requestedToken: String?,
    ): SessionQueueTransition = when (current) {
        SessionTokenReadState.Absent -> SessionQueueTransition.CLEAR_AFTER_WRITE
        // An unreadable token gives no basis to keep or drop the queue, so the decision is put
        // off.
        SessionTokenReadState.Unavailable -> SessionQueueTransition.RETRY_LATER
        is SessionTokenReadState.Present -> if (
            requestedToken != null && current.token == requestedToken
        ) {
            SessionQueueTransition.PRESERVE
        } else {
            // A present token that differs, or a null requested token, also clears.
            SessionQueueTransition.CLEAR_AFTER_WRITE
        }
    }

    /**
     * Returns 64 lowercase hex characters: the SHA-256 of the token behind a fixed prefix, so
     * equal tokens always give equal fingerprints.
     */
    fun fingerprint(token: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("calmeto/android/session-queue/v1:$token".toByteArray(Charsets.UTF_8))
        // Masking with 0xff maps negative bytes to 0..255, so byte -1 prints as ff and every byte
        // gives exactly two digits.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    fun isOwnedBy(ownerFingerprint: String?, token: String): Boolean =
        ownerFingerprint != null && ownerFingerprint == fingerprint(token)

    /**
     * All three checks must hold, and a null current owner always fails.
     */
    fun canAcknowledge(
        currentOwnerFingerprint: String?,
        currentToken: String,
        batchOwnerFingerprint: String,
        batchToken: String,
    ): Boolean =
        currentToken == batchToken &&
            currentOwnerFingerprint == batchOwnerFingerprint &&
            isOwnedBy(currentOwnerFingerprint, currentToken)
}
