/*
 * Immutable pair of package name and label, compared by both fields.
 */
package com.calmeto.app.data

data class InstalledApp(
    val packageName: String,
    val label: String,
)
