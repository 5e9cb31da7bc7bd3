/*
 * Models a decoded update-check reply, nesting the update details in AppUpdateInfo.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON keys decode as false, null or AppUpdateInfo().
 */
@Serializable
data class AppUpdateCheckResponse(
    val ok: Boolean = false,
    val generatedAt: String? = null,
    val platform: String? = null,
    val channel: String? = null,
    val currentVersionCode: Int? = null,
    val update: AppUpdateInfo = AppUpdateInfo(),
    val message: String? = null,
    val error: String? = null,
)
