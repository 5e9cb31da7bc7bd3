package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Result of a device revocation request.
 */
@Serializable
data class DeviceRevokeResponse(
    val ok: Boolean = false,
    val revokedCount: Int = 0,
    val currentDeviceRevoked: Boolean = false
)
