/*
 * Result of reading a stored session token: missing, unreadable, or present.
 */
package com.calmeto.app.data

sealed interface SessionTokenReadState {
    object Absent : SessionTokenReadState
    object Unavailable : SessionTokenReadState
    data class Present(val token: String) : SessionTokenReadState {
        /**
         * Keeps the token out of logs and debug output.
         */
        override fun toString(): String = "Present(token=<redacted>)"
    }
}
