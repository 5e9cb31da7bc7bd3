/*
 * Describes one app release as a kotlinx.serialization data class, so any field with a default
 * takes that value when it is missing from the decoded input.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Properties without defaults must be present in the input, or decoding fails.
 */
@Serializable
data class AppReleaseInfo(
    val id: Long,
    val platform: String,
    val channel: String,
    val versionName: String,
    val versionCode: Int,
    val status: String,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long? = null,
    val minSupportedVersionCode: Int? = null,
    val isMandatory: Boolean = false,
    val changelog: List<String> = emptyList(),
    val rolloutPercent: Int = 100,
    val publishedAt: String? = null,
    val targetDeviceClass: String = "any"
)
