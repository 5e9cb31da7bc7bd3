/*
 * Extracts the text of a QR code from an image, given either a Bitmap or a content Uri. The Uri
 * path copies the content into a size-bounded temporary snapshot in the cache directory, reads
 * only its bounds to pick a sample size, decodes the bitmap, and passes it to decode. decode
 * scales the bitmap to QrImageSampling's target size, reads its pixels and runs a ZXing reader
 * limited to QR codes. Between stages, decodeUri checks both the QrDecodeCancellation and the
 * coroutine context, and it deletes the snapshot before each return or rethrow.
 */
package com.calmeto.app.qr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.CancellationSignal
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object QrBitmapDecoder {
    /**
     * An OutOfMemoryError from allocating the scaled copy or the pixel array becomes null instead
     * of propagating.
     */
    fun decode(bitmap: Bitmap): String? = try {
        decodeSafely(bitmap)
    } catch (_: OutOfMemoryError) {
        null
    }

    private fun decodeSafely(bitmap: Bitmap): String? {
        // An empty or negative-sized bitmap yields null before any allocation.
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        val dimensions = QrImageSampling.targetDimensions(bitmap.width, bitmap.height)
        // The caller's bitmap is reused when no scaling is needed; the outer finally recycles only
        // a copy made here, never the caller's bitmap.
        val scaled = if (
            dimensions.first == bitmap.width &&
            dimensions.second == bitmap.height
        ) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(
                bitmap,
                dimensions.first,
                dimensions.second,
                true
            )
        }
        try {
            if (!QrImageSampling.isDecodedDimensionsSafe(scaled.width, scaled.height)) {
                return null
            }
            // Holds one packed colour int per pixel, row after row, with the stride equal to the
            // width.
            val pixels = IntArray(scaled.width.toLong().times(scaled.height.toLong()).toInt())
            scaled.getPixels(
                pixels,
                0,
                scaled.width,
                0,
                0,
                scaled.width,
                scaled.height
            )
            val source = RGBLuminanceSource(scaled.width, scaled.height, pixels)
            val binary = BinaryBitmap(HybridBinarizer(source))
            val reader = MultiFormatReader()
            // With TRY_HARDER the reader spends more time searching, and UTF-8 is the character
            // set assumed for the payload text.
            reader.setHints(
                mapOf(
                    DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                    DecodeHintType.TRY_HARDER to true,
                    DecodeHintType.CHARACTER_SET to "UTF-8"
                )
            )
            return try {
                // A blank payload counts as no result, and any decode exception, such as no code
                // being found, also yields null.
                reader.decodeWithState(binary).text.takeIf { it.isNotBlank() }
            } catch (_: Exception) {
                null
            } finally {
                reader.reset()
            }
        } finally {
            if (scaled !== bitmap) scaled.recycle()
        }
    }

    private const val SNAPSHOT_PREFIX = "qr-import-"
    private const val SNAPSHOT_SUFFIX = ".snapshot"

    internal suspend fun decodeUri(
        context: Context,
        uri: Uri,
        cancellation: QrDecodeCancellation
    ): String? {
        var snapshot: File? = null
        try {
            // Cancellation is checked before the temp file exists, so an early cancel leaves
            // nothing on disk.
            cancellation.throwIfCancelled()
            currentCoroutineContext().ensureActive()
            snapshot = File.createTempFile(SNAPSHOT_PREFIX, SNAPSHOT_SUFFIX, context.cacheDir)
            val signal = CancellationSignal()
            // The reference is stored once so that the same instance is attached and later
            // detached.
            val cancelProvider = signal::cancel
            // If the action cannot be attached, the Uri is never opened.
            if (!cancellation.attachCancellationAction(cancelProvider)) {
                snapshot.delete()
                return null
            }
            val copied = try {
                // The signal lets an attached cancellation abort the open itself; a null
                // descriptor deletes the snapshot and returns null.
                context.contentResolver.openAssetFileDescriptor(uri, "r", signal)?.use { fd ->
                    if (!cancellation.attach(fd)) {
                        snapshot.delete()
                        return null
                    }
                    try {
                        fd.createInputStream().use { input ->
                            snapshot.outputStream().use { output ->
                                QrSnapshotIO.copyBounded(
                                    input,
                                    output,
                                    cancellation = cancellation
                                )
                            }
                        }
                    } finally {
                        cancellation.detach(fd)
                    }
                } ?: return null.also { snapshot.delete() }
            } finally {
                // Runs whether the copy succeeded, returned early or threw, so the cancel action
                // never outlives this call.
                cancellation.detachCancellationAction(cancelProvider)
            }
            // Snapshots must be non-empty and at most 16 MiB.
            if (!copied || snapshot.length() !in 1L..16_777_216L) {
                snapshot.delete()
                return null
            }
            // The snapshot must be made read-only before any decoding; if that fails, decoding is
            // abandoned.
            if (!snapshot.setReadOnly()) {
                snapshot.delete()
                return null
            }

            cancellation.throwIfCancelled()
            currentCoroutineContext().ensureActive()
            // This first pass reads only the width and height, with no pixel memory allocated; a
            // null sample size rejects the image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(snapshot.absolutePath, bounds)
            val sampleSize = QrImageSampling.inSampleSize(bounds.outWidth, bounds.outHeight)
                ?: return null.also { snapshot.delete() }
            cancellation.throwIfCancelled()
            currentCoroutineContext().ensureActive()
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                // ARGB_8888 gives the packed colour ints that decode reads; inScaled false stops
                // density scaling from changing the sampled size.
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inScaled = false
            }
            val bitmap = BitmapFactory.decodeFile(snapshot.absolutePath, options)
                ?: return null.also { snapshot.delete() }
            return try {
                if (!QrImageSampling.isDecodedDimensionsSafe(bitmap.width, bitmap.height)) {
                    null
                } else {
                    cancellation.throwIfCancelled()
                    currentCoroutineContext().ensureActive()
                    decode(bitmap)
                }
            } finally {
                bitmap.recycle()
                snapshot.delete()
            }
        } catch (cancelled: CancellationException) {
            snapshot?.delete()
            throw cancelled
        } catch (_: OutOfMemoryError) {
            snapshot?.delete()
            return null
        } catch (failure: Exception) {
            snapshot?.delete()
            // A failure while cancellation is requested is reported as cancellation, with the
            // failure as cause; otherwise it becomes null.
            if (cancellation.isCancelled()) throw CancellationException("QR image decode cancelled").apply {
                initCause(failure)
            }
            return null
        } catch (failure: Throwable) {
            snapshot?.delete()
            throw failure
        }
    }
}
