/*
 * Copies a stream into an output up to a byte cap, 16 MiB by default. Before each read it checks
 * both the optional decode cancellation and coroutine cancellation. It returns false when the cap
 * would be exceeded or when nothing was copied.
 */
package com.calmeto.app.qr

import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object QrSnapshotIO {
    const val MAX_SNAPSHOT_BYTES: Long = 16L * 1024L * 1024L

    private const val BUFFER_SIZE = 32 * 1024

    suspend fun copyBounded(
        input: InputStream,
        output: OutputStream,
        maxBytes: Long = MAX_SNAPSHOT_BYTES,
        cancellation: QrDecodeCancellation? = null,
    ): Boolean {
        require(maxBytes > 0)
        val buffer = ByteArray(BUFFER_SIZE)
        var written = 0L
        while (true) {
            cancellation?.throwIfCancelled()
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            // The check is written as a subtraction so the sum cannot overflow. A read that would
            // pass the cap is not written, but earlier chunks stay in the output.
            if (written > maxBytes - read) return false
            output.write(buffer, 0, read)
            written += read
        }
        cancellation?.throwIfCancelled()
        coroutineContext.ensureActive()
        output.flush()
        return written > 0
    }
}
