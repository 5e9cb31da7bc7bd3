/*
 * Defines the serializable response body, in which only the ok flag is required.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * A missing retryAfterSeconds field decodes to 3600.
 */
@Serializable
data class ResearchResponse(
    val ok: Boolean,
    val task: ResearchTask? = null,
    val retryAfterSeconds: Int = 3600,
    val accepted: Boolean? = null
)
