/*
 * Exception type that can carry an optional cause for a corrupt session token.
 */
package com.calmeto.app.data

class CorruptSessionTokenException(cause: Throwable? = null) : Exception(cause)
