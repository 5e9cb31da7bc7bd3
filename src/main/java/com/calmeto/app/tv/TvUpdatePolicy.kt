/*
 * Rejects a release unfit for a TV install: each require throws IllegalArgumentException carrying
 * a short code, so the first failed check ends validation.
 */
package com.calmeto.app.tv

import com.calmeto.app.data.AppReleaseInfo

const val MAX_TV_APK_BYTES = 200L * 1024L * 1024L

internal fun validateTvRelease(
    release: AppReleaseInfo,
    currentVersion: Int,
) {
    require(
        release.platform == "android" &&
            release.channel == "stable" &&
            release.status == "published"
    ) { "update_release_invalid" }
    require(release.targetDeviceClass == "tv") { "update_not_for_tv" }
    require(release.versionCode > currentVersion) { "update_version_not_newer" }
    require(release.sha256.matches(Regex("[a-fA-F0-9]{64}"))) { "update_digest_invalid" }
    // A null size skips this check; otherwise it must be 1 to 209,715,200 bytes.
    release.sizeBytes?.let { require(it in 1..MAX_TV_APK_BYTES) { "update_size_invalid" } }
}
