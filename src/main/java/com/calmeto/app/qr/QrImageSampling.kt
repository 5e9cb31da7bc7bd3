/*
 * Picks how far to shrink an image before decoding so the result stays within 2048 pixels per side
 * and 2048×2048 pixels in total. inSampleSize gives a power-of-two factor, targetDimensions halves
 * width and height, and isDecodedDimensionsSafe checks an already decoded size against the same
 * limits.
 */
package com.calmeto.app.qr

import kotlin.ranges.coerceAtLeast

internal object QrImageSampling {
    private const val MAX_SOURCE_SIDE = 32768
    private const val MAX_DECODE_SIDE = 2048
    private const val MAX_DECODE_PIXELS = 2048L * 2048L

    fun inSampleSize(width: Int, height: Int): Int? {
        if (width !in 1..MAX_SOURCE_SIDE || height !in 1..MAX_SOURCE_SIDE) return null
        var sample = 1
        while (true) {
            // Rounds up. For a 5000×1000 image, sample 2 gives a width of 2500, which is too wide,
            // and sample 4 gives 1250, so 4 is returned.
            val sampledWidth = (width.toLong() + sample - 1L) / sample
            val sampledHeight = (height.toLong() + sample - 1L) / sample
            if (
                sampledWidth <= MAX_DECODE_SIDE &&
                sampledHeight <= MAX_DECODE_SIDE &&
                sampledWidth * sampledHeight <= MAX_DECODE_PIXELS
            ) {
                return sample
            }
            if (sample >= Int.MAX_VALUE / 2) return null
            sample *= 2
        }
    }

    fun targetDimensions(width: Int, height: Int): Pair<Int, Int> {
        require(width > 0 && height > 0)
        var targetWidth = width
        var targetHeight = height
        while (
            targetWidth > MAX_DECODE_SIDE ||
            targetHeight > MAX_DECODE_SIDE ||
            targetWidth.toLong() * targetHeight > MAX_DECODE_PIXELS
        ) {
            // Halving rounds up and never goes below 1, so the loop ends; for example, 3001×3001
            // becomes 1501×1501.
            targetWidth = ((targetWidth.toLong() + 1L) / 2L).toInt().coerceAtLeast(1)
            targetHeight = ((targetHeight.toLong() + 1L) / 2L).toInt().coerceAtLeast(1)
        }
        return targetWidth to targetHeight
    }

    fun isDecodedDimensionsSafe(width: Int, height: Int): Boolean =
        width in 1..MAX_DECODE_SIDE &&
            height in 1..MAX_DECODE_SIDE &&
            width.toLong() * height <= MAX_DECODE_PIXELS
}
