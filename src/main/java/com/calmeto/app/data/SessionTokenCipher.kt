/*
 * Contract for a reversible string transform on session tokens, plus a reset. The @Throws lists
 * make these checked exceptions visible to Java callers of each implementation.
 */
package com.calmeto.app.data

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface SessionTokenCipher {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Returns the encrypted form as a String; declared failures come from key store, key and
     * cipher operations.
     */
    fun encrypt(value: String): String

    @Throws(
        CorruptSessionTokenException::class,
        PermanentlyInvalidatedSessionKeyException::class,
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Besides generic crypto errors, declares CorruptSessionTokenException and
     * PermanentlyInvalidatedSessionKeyException, so callers can catch those two separately.
     */
    fun decrypt(value: String): String

    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    /**
     * Declares only key store, I/O, algorithm and certificate failures, none from cipher
     * operations.
     */
    fun reset()
}
