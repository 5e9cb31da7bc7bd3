/*
 * Keeps one session token in a key-value store, saved encrypted under the encrypted key, and moves
 * any plaintext copy found under the legacy key into encrypted form. readState reads both keys,
 * prefers a decryptable ciphertext, deletes ciphertext that can never be decrypted, then
 * re-encrypts the legacy value before deleting it. read reduces that state to a token or null. All
 * four public methods are synchronized on the instance, so migration and writes never interleave.
 */
package com.calmeto.app.data

class SessionTokenStore(
    private val values: SessionTokenValues,
    private val cipher: SessionTokenCipher
) {
    @Synchronized
    fun read(): String? = when (val state = readState()) {
        is SessionTokenReadState.Present -> state.token
        SessionTokenReadState.Absent, SessionTokenReadState.Unavailable -> null
    }

    @Synchronized
    fun readState(): SessionTokenReadState {
        // A failure reading either key gives Unavailable rather than Absent, so a storage error is
        // not taken as a missing token.
        val encrypted = try {
            values.get(KEY_ENCRYPTED_TOKEN)
        } catch (error: Throwable) {
            return SessionTokenReadState.Unavailable
        }
        val legacy = try {
            values.get(KEY_LEGACY_TOKEN).normalized()
        } catch (error: Throwable) {
            return SessionTokenReadState.Unavailable
        }
        // Blank ciphertext counts as none and falls through to the legacy path.
        if (!encrypted.isNullOrBlank()) {
            try {
                // A decrypted value that is blank, or longer than 512 characters after trimming,
                // is treated the same as corrupt ciphertext.
                val decrypted = cipher.decrypt(encrypted).normalized()
                    ?: throw CorruptSessionTokenException()
                if (legacy != null) runCatching { values.remove(KEY_LEGACY_TOKEN) }
                return SessionTokenReadState.Present(decrypted)
            } catch (error: CorruptSessionTokenException) {
                // Unreadable ciphertext is deleted and control falls through to the legacy value;
                // if the deletion fails, the result stays Unavailable.
                if (!removePermanentlyUnreadableCiphertext()) {
                    return SessionTokenReadState.Unavailable
                }
            } catch (error: PermanentlyInvalidatedSessionKeyException) {
                if (!removePermanentlyUnreadableCiphertext()) {
                    return SessionTokenReadState.Unavailable
                }
            } catch (error: Throwable) {
                // Fail closed without deleting the possibly recoverable token.
                return SessionTokenReadState.Unavailable
            }
        }
        // This also covers blank or over-long legacy values, which are removed here.
        if (legacy == null) {
            runCatching { values.remove(KEY_LEGACY_TOKEN) }
            return SessionTokenReadState.Absent
        }
        // The legacy token is returned even if encryption fails; it is deleted only after its
        // encrypted copy is verified, so a failed attempt is retried on the next read.
        if (persistEncrypted(legacy)) {
            runCatching { values.remove(KEY_LEGACY_TOKEN) }
        }
        return SessionTokenReadState.Present(legacy)
    }

    @Synchronized
    fun write(rawValue: String?): Boolean {
        // For example, "  abc " becomes "abc", while a blank or 513-character value becomes null,
        // which clears the store instead of writing.
        val token = rawValue.normalized()
        if (token == null) {
            val encryptedRemoved = runCatching {
                values.remove(KEY_ENCRYPTED_TOKEN)
            }.getOrDefault(false)
            val legacyRemoved = runCatching { values.remove(KEY_LEGACY_TOKEN) }.getOrDefault(false)
            // Clearing succeeds only if both removals report success, and only then is the cipher
            // reset.
            val removed = encryptedRemoved && legacyRemoved
            if (removed) runCatching { cipher.reset() }
            return removed
        }
        if (!persistEncrypted(token)) return false
        runCatching { values.remove(KEY_LEGACY_TOKEN) }
        return true
    }

    @Synchronized
    fun clear(): Boolean = write(null)

    /**
     * Encrypts, checks the round trip, stores the result, then re-reads and decrypts it. A
     * mismatch after the write restores the previous ciphertext, or removes the key if there was
     * none. If the first read fails, nothing is written.
     */
    private fun persistEncrypted(token: String): Boolean {
        val previous = runCatching { values.get(KEY_ENCRYPTED_TOKEN) }
        if (previous.isFailure) return false
        val previousValue = previous.getOrNull()
        val encrypted = runCatching { cipher.encrypt(token) }.getOrNull() ?: return false
        if (runCatching { cipher.decrypt(encrypted) }.getOrNull() != token) return false
        if (!runCatching { values.put(KEY_ENCRYPTED_TOKEN, encrypted) }.getOrDefault(false)) return false
        val persisted = runCatching { values.get(KEY_ENCRYPTED_TOKEN) }.getOrNull()
        if (persisted != null && runCatching { cipher.decrypt(persisted) }.getOrNull() == token) return true
        if (previousValue == null) runCatching { values.remove(KEY_ENCRYPTED_TOKEN) }
        else runCatching { values.put(KEY_ENCRYPTED_TOKEN, previousValue) }
        return false
    }

    private fun removePermanentlyUnreadableCiphertext(): Boolean {
        val removed = runCatching { values.remove(KEY_ENCRYPTED_TOKEN) }.getOrDefault(false)
        if (removed) runCatching { cipher.reset() }
        return removed
    }

    private fun String?.normalized(): String? =
        this?.trim()?.takeIf { it.isNotEmpty() && it.length <= MAX_SESSION_TOKEN_LENGTH }

    companion object {
        const val KEY_ENCRYPTED_TOKEN: String = "session_token_encrypted_v1"
        const val KEY_LEGACY_TOKEN: String = "session_token"
        private const val MAX_SESSION_TOKEN_LENGTH: Int = 512
    }
}
