/*
 * Serializable record of one region's wait: its hours, status, reason, creation time and an
 * optional availableAt that defaults to null.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MobileManagedLocationWait(
    val id: Long,
    val region: String,
    val regionLabel: String,
    val hours: Int,
    val status: String,
    val reason: String,
    val createdAt: String,
    val availableAt: String? = null,
)
