/*
 * Converts stored text into one of two appearance choices.
 */
package com.calmeto.app.data

enum class AppAppearance(val storageValue: String) {
    Minimal("minimal"),
    Classic("classic");

    companion object {
        fun fromStorage(value: String?): AppAppearance {
            // Trimming and lowercasing lets " Classic " match; null or unknown text yields
            // Minimal.
            val normalized = value?.trim()?.lowercase()
            return entries.firstOrNull { it.storageValue == normalized } ?: Minimal
        }
    }
}
