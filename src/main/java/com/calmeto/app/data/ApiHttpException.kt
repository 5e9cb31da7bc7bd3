/*
 * Carries an HTTP status and body, and its message is userMessage unless blank, otherwise "HTTP
 * <status>".
 */
package com.calmeto.app.data

import java.io.IOException

class ApiHttpException(
    val statusCode: Int,
    val responseBody: String,
    val userMessage: String? = null,
) : IOException(userMessage?.takeIf { it.isNotBlank() } ?: "HTTP $statusCode")
