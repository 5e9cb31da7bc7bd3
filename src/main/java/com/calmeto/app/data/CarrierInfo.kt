/*
 * Maps the device's current network operator name to a short carrier label, or returns null when
 * none can be read. Known carriers, in Latin or Cyrillic spelling, get fixed labels, and any other
 * name becomes a lowercase slug.
 */
package com.calmeto.app.data

import android.content.Context
import android.telephony.TelephonyManager

fun detectCarrierLabel(context: Context): String? {
    val telephony = context.getSystemService(TelephonyManager::class.java) ?: return null
    // Any exception from reading the operator name is turned into an empty string, so the blank
    // check below returns null for it.
    val operator = runCatching { telephony.networkOperatorName }.getOrNull().orEmpty().trim()
    if (operator.isBlank()) return null
    val normalized = operator.lowercase()
    // Branches are tested in order and the first match wins. An unmatched name such as "Some Net!"
    // is lowercased to "some net!", runs of other characters become "_" to give "some_net_", and
    // trimming gives "some_net". The slug is cut to 32 characters, and a result shorter than 2
    // characters gives null.
    return when {
        normalized.contains("tele2") || normalized.contains("теле2") -> "tele2"
        normalized.contains("mts") || normalized.contains("мтс") -> "mts"
        normalized.contains("megafon") || normalized.contains("mega fon") || normalized.contains("мегафон") -> "megafon"
        normalized.contains("beeline") || normalized.contains("билайн") -> "beeline"
        normalized.contains("yota") || normalized.contains("йота") -> "yota"
        normalized.contains("volna") || normalized.contains("волна") -> "volna"
        // "win" is matched only as the whole name, so a name that merely contains those letters is
        // not labelled "win".
        normalized.contains("win mobile") || normalized == "win" || normalized.contains("вин мобайл") -> "win"
        normalized.contains("ktk") || normalized.contains("к-телеком") || normalized.contains("к телеком") -> "ktk"
        else -> normalized.replace(Regex("[^a-z0-9а-я]+"), "_")
            .trim('_')
            .take(32)
            .takeIf { it.length >= 2 }
    }
}
