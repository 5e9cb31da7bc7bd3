/*
 * Models one admin message as a record that kotlinx.serialization can encode and decode.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, kind, title and body; any other field left out takes its default.
 */
@Serializable
data class MobileAdminMessage(
    val id: Long,
    val kind: String,
    val title: String,
    val body: String,
    val appVersionName: String? = null,
    val appVersionCode: Int? = null,
    val apkUrl: String? = null,
    val mandatory: Boolean = false,
    val expiresAt: String? = null,
    val createdAt: String? = null,
)
