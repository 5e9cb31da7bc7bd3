/*
 * Checks validateApkRelease against a release that passes and against copies that each change one
 * field, using the exception message as the failure code. The installed version code is 43, the
 * channel is stable, and the device class is phone unless a test gives another.
 */
package com.calmeto.app.updates

import com.calmeto.app.data.AppReleaseInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class ApkUpdatePolicyTest {
    private val release = AppReleaseInfo(
        id = 1,
        platform = "android",
        channel = "stable",
        versionName = "0.1.43",
        versionCode = 44,
        status = "published",
        downloadUrl = "https://app.updates-host.example/downloads/app-releases/android/app.apk",
        sha256 = "a".repeat(64),
        sizeBytes = 1024,
    )

    private fun failure(candidate: AppReleaseInfo, deviceClass: String = "phone"): String? =
        runCatching { validateApkRelease(candidate, 43, "stable", deviceClass) }.exceptionOrNull()?.message

    @Test
    fun refusesEachInvalidRelease() {
        assertEquals(null, failure(release))
        assertEquals("update_release_invalid", failure(release.copy(channel = "beta")))
        assertEquals("update_release_invalid", failure(release.copy(status = "draft")))
        // A release with no targetDeviceClass fits a phone but not a tv, and one targeted at tv
        // fits a tv.
        assertEquals("update_device_mismatch", failure(release, deviceClass = "tv"))
        assertEquals(null, failure(release.copy(targetDeviceClass = "tv"), deviceClass = "tv"))
        assertEquals("update_device_mismatch", failure(release.copy(targetDeviceClass = "tablet")))
        // 43 is not newer than the installed 43, so equal version codes are refused.
        assertEquals("update_version_not_newer", failure(release.copy(versionCode = 43)))
        assertEquals("update_digest_invalid", failure(release.copy(sha256 = "xyz")))
        assertEquals("update_size_invalid", failure(release.copy(sizeBytes = 0)))
        // A size of 0 is refused, but a missing size is accepted.
        assertEquals(null, failure(release.copy(sizeBytes = null)))
    }
}
