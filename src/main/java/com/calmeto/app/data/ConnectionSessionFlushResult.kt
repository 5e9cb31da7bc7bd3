/*
 * Result of a flush: delivered and remaining counts, plus an optional error code and retry flag.
 */
package com.calmeto.app.data

data class ConnectionSessionFlushResult(
    val delivered: Int,
    val remaining: Int,
    val errorCode: String? = null,
    val retryable: Boolean = false,
)
