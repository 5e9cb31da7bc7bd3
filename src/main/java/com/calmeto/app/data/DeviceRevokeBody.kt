package com.calmeto.app.data

import kotlinx.serialization.Serializable

/** Request body for revoking a device. */
@Serializable
data class DeviceRevokeBody(val key: String, val action: String = "revoke")
