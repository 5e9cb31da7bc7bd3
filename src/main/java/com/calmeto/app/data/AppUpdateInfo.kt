/*
 * Serializable update status whose defaults mean no release, no available update and nothing
 * mandatory.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateInfo(
    val state: String = "no_release",
    val updateAvailable: Boolean = false,
    val mandatory: Boolean = false,
    val release: AppReleaseInfo? = null,
)
