/*
 * Defines the serializable request body, in which the action and installation id must always be
 * supplied.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Consent version, device and result are optional and default to null.
 */
@Serializable
data class ResearchRequest(
    val action: String,
    val installationId: String,
    val consentVersion: Int? = null,
    val device: ResearchDeviceBody? = null,
    val result: ResearchMeasurementBody? = null
)
