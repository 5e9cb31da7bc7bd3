/*
 * A kotlinx-serializable request body that describes an installed build and device for an update
 * check.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults become optional when decoding.
 */
@Serializable
data class AppUpdateCheckBody(
    val platform: String,
    val versionName: String,
    val versionCode: Int,
    val buildNumber: Int? = null,
    val channel: String,
    val deviceInstallId: String,
    val runtime: String,
    val capabilities: List<String> = emptyList(),
    val architecture: String = "universal",
    val deviceClass: String = "phone",
    val lastSuccessfulRouteId: String? = null,
)
