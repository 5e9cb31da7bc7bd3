package com.calmeto.app

/**
 * Keeps generation and token together; the token is null for requests that need no session.
 */
internal class AuthRequestSnapshot(
    val generation: Long,
    val sessionToken: String?,
)
