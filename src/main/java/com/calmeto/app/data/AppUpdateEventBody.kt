/*
 * Holds the data for one app update event reported by a device install, ready for serialization.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Only deviceInstallId and event must be given; platform defaults to "android" and the other
 * fields default to null.
 */
@Serializable
data class AppUpdateEventBody(
    val deviceInstallId: String,
    val platform: String = "android",
    val releaseId: Long? = null,
    val event: String,
    val errorCategory: String? = null,
    val versionName: String? = null,
    val versionCode: Int? = null,
)
