/*
 * Backs SessionTokenValues with SharedPreferences. put and remove use a synchronous commit, so
 * their Boolean reports whether the change was persisted.
 */
package com.calmeto.app.data

import android.content.SharedPreferences

class SharedPreferencesSessionTokenValues(
    private val preferences: SharedPreferences
) : SessionTokenValues {
    override fun get(key: String): String? = preferences.getString(key, null)

    override fun put(key: String, value: String): Boolean =
        preferences.edit().putString(key, value).commit()

    override fun remove(key: String): Boolean = preferences.edit().remove(key).commit()
}
