package com.calmeto.app

/**
 * File-private, so only this file can build or read it; keeps generation and token together.
 */
private class AuthRequestSnapshot(
    val generation: Long,
    val sessionToken: String,
)
