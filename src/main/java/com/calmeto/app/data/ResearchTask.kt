package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * A measurement the server hands out; its id comes back as ResearchMeasurementBody.taskId.
 */
@Serializable
data class ResearchTask(
    val id: String,
)
