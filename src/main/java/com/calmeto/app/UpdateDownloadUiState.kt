/*
 * Tracks the stage and byte counts of an update download and derives an optional 0..1 progress
 * fraction.
 */
package com.calmeto.app

data class UpdateDownloadUiState(
    val stage: UpdateDownloadStage,
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
    val bytesPerSecond: Long? = null,
) {
    val progressFraction: Float?
        get() {
            val total = totalBytes ?: return null
            if (total <= 0) return null
            // Clamped so over-reporting stays full, e.g. 150 of 100 bytes gives 1.0, not 1.5.
            return (downloadedBytes.toDouble() / total.toDouble()).coerceIn(0.0, 1.0).toFloat()
        }
}
