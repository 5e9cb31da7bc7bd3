/*
 * Lets one decode be cancelled from another thread. cancelAndClose sets a flag, then runs the
 * attached cancellation action and closes the attached resource. attach and
 * attachCancellationAction register those hooks, and run or close them at once if cancellation has
 * already happened. Worker code polls throwIfCancelled between steps and detaches its hooks when
 * it is done.
 */
package com.calmeto.app.qr

import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class QrDecodeCancellation {
    private val cancelled = AtomicBoolean(false)
    /**
     * Holds at most one resource; the check in attach fails if another resource is still attached
     * and has not been detached.
     */
    private val activeResource = AtomicReference<Closeable?>(null)
    private val activeCancellationAction = AtomicReference<(() -> Unit)?>(null)

    fun isCancelled(): Boolean = cancelled.get()

    fun attach(resource: Closeable): Boolean {
        if (cancelled.get()) {
            closeQuietly(resource)
            return false
        }
        check(activeResource.compareAndSet(null, resource))
        // Cancellation may have happened between the first check and attaching.
        if (cancelled.get() && activeResource.compareAndSet(resource, null)) {
            closeQuietly(resource)
            return false
        }
        return true
    }

    fun detach(resource: Closeable) {
        activeResource.compareAndSet(resource, null)
    }

    fun attachCancellationAction(action: () -> Unit): Boolean {
        if (cancelled.get()) {
            invokeQuietly(action)
            return false
        }
        check(activeCancellationAction.compareAndSet(null, action))
        // Cancellation may have happened between the first check and attaching.
        if (cancelled.get() && activeCancellationAction.compareAndSet(action, null)) {
            invokeQuietly(action)
            return false
        }
        return true
    }

    fun detachCancellationAction(action: () -> Unit) {
        activeCancellationAction.compareAndSet(action, null)
    }

    fun cancelAndClose() {
        cancelled.set(true)
        activeCancellationAction.getAndSet(null)?.let { action -> invokeQuietly(action) }
        // getAndSet hands each hook to exactly one caller, so repeated cancels run nothing more.
        activeResource.getAndSet(null)?.let(::closeQuietly)
    }

    fun throwIfCancelled() {
        if (cancelled.get()) {
            throw CancellationException("QR image decode cancelled")
        }
    }

    private fun closeQuietly(closeable: Closeable) {
        runCatching { closeable.close() }
    }

    private fun invokeQuietly(action: () -> Unit) {
        runCatching(action)
    }
}
