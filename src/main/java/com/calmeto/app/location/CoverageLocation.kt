package com.calmeto.app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.SystemClock
import androidx.core.content.ContextCompat

/** A device location for the coverage map, with how old the fix is. */
data class CoverageLocationSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double?,
    val ageMs: Long,
)

/** Either location permission is enough: a coarse fix still places the sample on the map. */
fun hasCoverageLocationPermission(context: Context): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

object CoverageLocationPolicy {
    /** A fix older than one sampling interval (two minutes) is not reported. */
    const val MAX_AGE_MS = 120_000L

    /** The sample aged by [elapsedMs], or null once it is too old. */
    fun aged(sample: CoverageLocationSample, elapsedMs: Long): CoverageLocationSample? =
        sample.copy(ageMs = sample.ageMs + elapsedMs.coerceAtLeast(0L)).takeIf { it.ageMs <= MAX_AGE_MS }
}

/** Reads the freshest last-known fix of Android's LocationManager; it never asks for a new one. */
class CoverageLocationSampler(private val context: Context) {
    fun sample(): CoverageLocationSample? {
        if (!hasCoverageLocationPermission(context)) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        val location = runCatching {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos }
        }.getOrNull() ?: return null
        return CoverageLocationPolicy.aged(
            CoverageLocationSample(
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyM = location.accuracy.toDouble().takeIf { location.hasAccuracy() },
                ageMs = 0L,
            ),
            (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L,
        )
    }
}
