/*
 * Encrypts session tokens with an AES-GCM key stored under a fixed keystore alias and writes them
 * as "v1.<iv>.<ciphertext>" in unpadded URL-safe Base64. encrypt creates the key on first use,
 * while decrypt only uses a key that already exists. decrypt turns keystore and authentication
 * failures into PermanentlyInvalidatedSessionKeyException or CorruptSessionTokenException, which
 * keeps a lost key distinct from a damaged token. Both directions bind a fixed context string as
 * additional authenticated data. reset deletes the key, after which earlier tokens cannot be
 * decrypted.
 */
package com.calmeto.app.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Keystore-backed session token encryption. Secret material never leaves AndroidKeyStore. */
class AndroidKeystoreSessionTokenCipher : SessionTokenCipher {
    override fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The key requires randomized encryption, so the provider picks a fresh IV here, and the
        // code reads it back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // The same AAD must be fed in decryptChecked before doFinal, or tag verification fails.
        cipher.updateAAD(AUTHENTICATED_CONTEXT)
        val iv = encode(cipher.iv)
        val ciphertext = encode(cipher.doFinal(value.toByteArray(Charsets.UTF_8)))
        // URL-safe Base64 never emits '.', so split('.') in decryptChecked yields exactly three
        // parts for any token produced here.
        return "$FORMAT_VERSION.$iv.$ciphertext"
    }

    /**
     * Other exceptions, such as the IllegalStateException for a temporarily unreadable key,
     * propagate unchanged.
     */
    override fun decrypt(value: String): String = try {
        decryptChecked(value)
    } catch (throwable: KeyPermanentlyInvalidatedException) {
        throw PermanentlyInvalidatedSessionKeyException(throwable)
    } catch (throwable: AEADBadTagException) {
        throw CorruptSessionTokenException(throwable)
    } catch (throwable: BadPaddingException) {
        throw CorruptSessionTokenException(throwable)
    } catch (throwable: IllegalBlockSizeException) {
        throw CorruptSessionTokenException(throwable)
    }

    private fun decryptChecked(value: String): String {
        val parts = value.split('.')
        // Format is validated before the keystore is touched, so malformed input never reaches the
        // cipher.
        if (parts.size != 3 || parts[0] != FORMAT_VERSION) throw CorruptSessionTokenException()
        val iv = try {
            decode(parts[1])
        } catch (throwable: IllegalArgumentException) {
            throw CorruptSessionTokenException(throwable)
        }
        if (iv.size != GCM_IV_BYTES) throw CorruptSessionTokenException()
        val ciphertext = try {
            decode(parts[2])
        } catch (throwable: IllegalArgumentException) {
            throw CorruptSessionTokenException(throwable)
        }
        // GCM output always ends with a 16-byte tag, so even an empty plaintext encrypts to 16
        // bytes and anything shorter is corrupt.
        if (ciphertext.size < GCM_TAG_BYTES) throw CorruptSessionTokenException()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Unlike encrypt, this path never generates a key, because a new key could not open tokens
        // made with the old one.
        cipher.init(Cipher.DECRYPT_MODE, getExistingKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        cipher.updateAAD(AUTHENTICATED_CONTEXT)
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    override fun reset() {
        val keyStore = keyStore()
        // Only this alias is removed, and the next encrypt call generates a fresh key.
        if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = keyStore()
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // The alias exists but yields no usable key, so the entry is reported as unavailable
        // rather than replaced by a new key.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            throw IllegalStateException("Session key is temporarily unavailable")
        }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE_BITS)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        // The generated key is persisted in AndroidKeyStore under KEY_ALIAS, so later getKey calls
        // find it.
        return generator.generateKey()
    }

    private fun getExistingKey(): SecretKey {
        val keyStore = keyStore()
        if (!keyStore.containsAlias(KEY_ALIAS)) throw PermanentlyInvalidatedSessionKeyException()
        return (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)
            ?: throw IllegalStateException("Session key is temporarily unavailable")
    }

    /**
     * A freshly loaded handle is used on every call, and the class caches no key or keystore
     * state.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * With these flags a 12-byte IV encodes to 16 characters with no '=' padding.
     */
    private fun encode(value: ByteArray): String = Base64.encodeToString(
        value,
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )

    /**
     * Flags must match encode, and malformed input throws IllegalArgumentException, which
     * decryptChecked maps to a corrupt token.
     */
    private fun decode(value: String): ByteArray = Base64.decode(
        value,
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )

    /**
     * Changing FORMAT_VERSION, KEY_ALIAS or AUTHENTICATED_CONTEXT makes every stored token
     * undecryptable.
     */
    private companion object {
        const val FORMAT_VERSION = "v1"
        const val KEY_ALIAS = "calmeto.session-token.v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_SIZE_BITS = 256
        const val GCM_IV_BYTES = 12
        const val GCM_TAG_BITS = 128
        const val GCM_TAG_BYTES = 16
        val AUTHENTICATED_CONTEXT = "com.calmeto.app/session-token/v1".toByteArray(Charsets.UTF_8)
    }
}
