/*
 * Key-value access that the token store reads, writes and removes through.
 */
package com.calmeto.app.data

interface SessionTokenValues {
    fun get(key: String): String?

    fun put(key: String, value: String): Boolean

    fun remove(key: String): Boolean
}
