package com.calmeto.app.data

/**
 * Classifies low-level connection failures into a stable marker such as `connection_refused`
 * instead of the original exception text.
 */
internal fun networkFailureReason(error: Throwable): String {
    // A null message becomes empty and yields unspecified; lowercasing makes matching
    // case-insensitive.
    val message = error.message.orEmpty().lowercase()
    // The first matching branch wins, so a message containing both "reset" and "timeout" reports
    // connection_reset.
    return when {
        "permission denied" in message || "eperm" in message || "eacces" in message ->
            "permission_denied"
        "reset" in message -> "connection_reset"
        "refused" in message -> "connection_refused"
        "unreachable" in message || "no route" in message -> "network_unreachable"
        "abort" in message -> "connection_aborted"
        "broken pipe" in message -> "broken_pipe"
        "socket closed" in message -> "socket_closed"
        "timed out" in message || "timeout" in message -> "timeout"
        else -> "unspecified"
    }
}
