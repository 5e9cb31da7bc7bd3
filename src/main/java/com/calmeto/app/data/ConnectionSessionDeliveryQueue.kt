/*
 * Sends queued connection-session events to the server in batches and removes each batch from
 * storage once it is accepted. `flush` peeks a batch from `AppSettings`, posts it through
 * `SatrixApi`, then removes it. It stops when the queue is empty, the batch limit is reached, an
 * error occurs or a removal fails. The result reports delivered and remaining counts plus an error
 * code and retry flag, which the worker uses to decide whether to retry.
 */
package com.calmeto.app.data

import android.content.Context

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConnectionSessionDeliveryQueue(
    context: Context,
    private val settings: AppSettings = AppSettings(context.applicationContext),
    private val api: SatrixApi = SatrixApi(settings, context.applicationContext)
) {
    /**
     * The mutex lives in the companion object, so every instance in the process shares it and
     * flushes never overlap.
     */
    suspend fun flush(maxBatches: Int = MAX_BATCHES_PER_RUN): ConnectionSessionFlushResult = FLUSH_MUTEX.withLock {
        var delivered = 0
        var processedBatches = 0
        // Out-of-range limits are clamped; for example 0 becomes 1 and 50 becomes 10.
        val safeMaxBatches = maxBatches.coerceIn(1, MAX_BATCHES_PER_RUN)
        while (processedBatches < safeMaxBatches) {
            // A null peek means the queue is empty, so `remaining` is reported as 0 without
            // querying the size.
            val batch = settings.peekConnectionSessionDelivery(BATCH_SIZE)
                ?: return@withLock ConnectionSessionFlushResult(
                    delivered = delivered,
                    remaining = 0
                )
            val delivery = runCatching {
                api.connectionSessions(batch.events, batch.sessionToken)
            }
            delivery.exceptionOrNull()?.let { error ->
                val errorCode = if (error is ApiHttpException) "session_http_${error.statusCode}" else safeDeliveryErrorCode(error)
                // Failures without an HTTP status, and statuses 429 or 500 and above, are marked
                // retryable. Every other HTTP status is not.
                val retryable = error !is ApiHttpException || error.statusCode == 429 || error.statusCode >= 500
                // The server will never accept these batches, so drop them from the queue.
                if (error is ApiHttpException && error.statusCode in setOf(400, 404, 422)) {
                    settings.removeConnectionSessionBatch(batch)
                }
                // The first error ends the run. `delivered` counts only the batches that succeeded
                // before it.
                return@withLock ConnectionSessionFlushResult(
                    delivered = delivered,
                    remaining = settings.connectionSessionQueueSize(),
                    errorCode = errorCode,
                    retryable = retryable
                )
            }
            val removed = settings.removeConnectionSessionBatch(batch)
            // If the sent batch could not be removed, the run stops without adding its events to
            // `delivered`.
            if (!removed) {
                return@withLock ConnectionSessionFlushResult(
                    delivered = delivered,
                    remaining = settings.connectionSessionQueueSize()
                )
            }
            delivered += batch.events.size
            processedBatches += 1
        }
        // With 10 batches of 20, one run delivers at most 200 events, so `remaining` can still be
        // above zero here.
        ConnectionSessionFlushResult(
            delivered = delivered,
            remaining = settings.connectionSessionQueueSize()
        )
    }

    /**
     * Classifies non-HTTP failures only by words in the exception message, falling back to a
     * generic code.
     */
    private fun safeDeliveryErrorCode(error: Throwable?): String {
        val message = error?.message?.lowercase().orEmpty()
        return when {
            message.contains("timeout") -> "session_delivery_timeout"
            message.contains("socket") || message.contains("connection") -> "session_delivery_network_failed"
            else -> "session_delivery_failed"
        }
    }

    private companion object {
        val FLUSH_MUTEX = Mutex()
        private const val BATCH_SIZE = 20
        private const val MAX_BATCHES_PER_RUN = 10
    }
}
