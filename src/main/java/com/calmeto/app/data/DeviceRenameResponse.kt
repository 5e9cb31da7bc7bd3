/*
 * Serializable reply whose ok flag falls back to false when the field is absent.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRenameResponse(val ok: Boolean = false)
