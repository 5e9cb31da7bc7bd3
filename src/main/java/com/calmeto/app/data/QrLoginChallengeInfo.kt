/*
 * Serializable QR login challenge details; expiry time and status stay raw strings, not parsed
 * here.
 */
package com.calmeto.app.data

import kotlinx.serialization.Serializable

@Serializable
data class QrLoginChallengeInfo(
    val challengeId: String,
    val deviceLabel: String,
    val verificationCode: String,
    val expiresAt: String,
    val status: String,
)
