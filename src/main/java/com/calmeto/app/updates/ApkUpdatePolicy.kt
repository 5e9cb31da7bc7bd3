/*
 * Checks an APK release record against the running version, channel and device class, throwing
 * IllegalArgumentException with a short error key at the first failing rule.
 */
package com.calmeto.app.updates

import com.calmeto.app.data.AppReleaseInfo

const val MAX_APK_BYTES = 200L * 1_048_576L

fun validateApkRelease(
  release: AppReleaseInfo,
  currentVersion: Int,
  channel: String,
  deviceClass: String,
) {
  require(
    release.platform == "android" &&
      release.channel == channel &&
      release.status == "published",
    { "update_release_invalid" },
  )
  // TV needs TV builds; phones and tablets accept their own class or any; other classes fail.
  require(
    if (deviceClass == "tv") {
      release.targetDeviceClass == "tv"
    } else {
      deviceClass in setOf("phone", "tablet") &&
        release.targetDeviceClass in setOf("any", deviceClass)
    },
    { "update_device_mismatch" },
  )
  require(release.versionCode > currentVersion, { "update_version_not_newer" })
  require(Regex("[a-fA-F0-9]{64}").matches(release.sha256), { "update_digest_invalid" })
  // A null size skips this check.
  release.sizeBytes?.let { require(it in 1..MAX_APK_BYTES, { "update_size_invalid" }) }
}
