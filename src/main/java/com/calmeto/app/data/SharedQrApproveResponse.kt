/*
 * Serializable response holding a status string, which toString prints in full.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedQrApproveResponse(
    val status: String
) {
    override fun toString(): String = "SharedQrApproveResponse(status=$status)"
}
