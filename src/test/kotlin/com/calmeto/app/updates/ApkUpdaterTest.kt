/*
 * Checks that ApkUpdater.verify refuses a downloaded file whose size, SHA-256 digest or package
 * does not match the release, reading the exception message as the failure code.
 */
package com.calmeto.app.updates

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.calmeto.app.data.AppReleaseInfo
import com.calmeto.standin.StandInHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ApkUpdaterTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Produces lower-case hex with two digits per byte, 64 characters for SHA-256.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun aDownloadedFileMustMatchTheReleasesSizeDigestAndPackage() {
        // "not the release" is 15 bytes. The release claims 15 bytes but gives the digest of
        // different text of the same length, so the size check passes and the digest check fails.
        val bytes = "not the release".toByteArray()
        val file = File(context.cacheDir, "update.apk").apply { writeBytes(bytes) }
        val release = AppReleaseInfo(
            id = 1, platform = "android", channel = "stable", versionName = "0.1.43", versionCode = 44, status = "published",
            downloadUrl = "https://app.updates-host.example/downloads/app-releases/android/calmeto-44.apk",
            sha256 = sha256("the release!!!!".toByteArray()),
            sizeBytes = bytes.size.toLong(),
        )
        fun failure(candidate: AppReleaseInfo) = runCatching { ApkUpdater.verify(context, file, candidate) }.exceptionOrNull()?.message
        assertEquals("update_digest_mismatch", failure(release))
        // A claimed size of 3 against 15 bytes gives size_mismatch even though the digest is also
        // wrong, so size is checked before the digest.
        assertEquals("update_size_mismatch", failure(release.copy(sizeBytes = 3)))
        val other = StandInHost.apk("other")
        assertEquals("update_package_mismatch", runCatching {
            // Size and digest are taken from the other file itself, so only the package check can
            // fail.
            ApkUpdater.verify(context, other, release.copy(sizeBytes = other.length(), sha256 = sha256(other.readBytes())))
        }.exceptionOrNull()?.message)
    }
}
