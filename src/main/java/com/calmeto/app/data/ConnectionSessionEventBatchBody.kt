/*
 * Serializable request body that wraps a list of connection session events as one batch.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionSessionEventBatchBody(
    val events: List<ConnectionSessionEventBody>,
)
