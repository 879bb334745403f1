package com.zenremex.voice.webview

import android.net.Uri
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands the Uri chosen in the system image picker to a thread blocked in [await].
 * Only one pick may be in flight; a second concurrent [await] returns null at once.
 */
internal class ImagePickCoordinator {
    /**
     * Capacity 1: at most one result waits for a poll.
     */
    private val slot = ArrayBlockingQueue<Picked>(1)
    private val inFlight = AtomicBoolean(false)

    fun deliver(uri: Uri?) {
        // offer never blocks; a second delivery before the poll is dropped.
        slot.offer(Picked(uri))
    }

    fun await(timeoutMillis: Long, onLaunch: () -> Unit): Uri? {
        if (!inFlight.compareAndSet(false, true)) return null
        try {
            // Drop any result left over from an earlier pick before launching a new one.
            slot.clear()
            onLaunch()
            // Null on timeout, the same result as a cancelled pick that delivers null.
            val picked = slot.poll(timeoutMillis, TimeUnit.MILLISECONDS)
            return picked?.uri
        } finally {
            // In finally, so a throwing onLaunch still frees the slot for the next pick.
            inFlight.set(false)
        }
    }

    private class Picked(val uri: Uri?)
}
