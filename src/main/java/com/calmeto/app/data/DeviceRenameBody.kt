/*
 * Serializable request body that pairs a key with a new device name.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRenameBody(val key: String, val name: String)
