/*
 * Serializable record of one VPN route. The three lists default to empty, so input may omit them,
 * while every other field is required.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VpnRoute(
    val id: String,
    val title: String,
    val region: String,
    val kind: String,
    val priority: Int,
    val recommendedFor: List<String> = emptyList(),
    val policyTags: List<String> = emptyList(),
    val targetApps: List<String> = emptyList(),
    val source: String,
    val profileLink: String,
)
