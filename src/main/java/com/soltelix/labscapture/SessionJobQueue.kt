package com.soltelix.labscapture

import java.util.ArrayDeque

/**
 * Jobs queued for a session and run one at a time by [drain] on the caller's
 * thread. A job that can no longer run is reported through its onDropped callback.
 */
class SessionJobQueue<S> {
    private val lock = Any()
    private val jobs = ArrayDeque<Job<S>>()
    /**
     * The queue starts closed, so anything submitted before open() is dropped at once.
     */
    private var isOpen = false

    private class Job<T>(val run: (T) -> Unit, val onDropped: () -> Unit)

    fun open() = synchronized(lock) { isOpen = true }

    /** Refuse new jobs and drop everything queued. */
    fun close() {
        val pending = synchronized(lock) {
            isOpen = false
            // The queue is snapshotted and cleared under the lock, and the callbacks run after it
            // is released.
            jobs.toList().also { jobs.clear() }
        }
        // One throwing callback does not stop the others from being told.
        pending.forEach { runCatching { it.onDropped() } }
    }

    /** Queue a job while open, or drop it through [onDropped] once closed.
     *  The open check and the enqueue share one lock tenure. */
    fun submit(run: (S) -> Unit, onDropped: () -> Unit) {
        val accepted = synchronized(lock) {
            if (isOpen) jobs.addLast(Job(run, onDropped))
            isOpen
        }
        // The drop callback runs outside the lock, after the open check has already decided.
        if (!accepted) runCatching { onDropped() }
    }

    /** Take everything queued right now and run it in order; returns how many
     *  jobs were taken.
     *
     *  On interrupt the jobs not yet run are dropped through their onDropped and
     *  the interrupt rethrows.
     */
    @Throws(InterruptedException::class)
    fun drain(session: S): Int {
        // Only jobs queued at this moment run, and anything submitted during the batch waits for
        // the next drain.
        val batch = synchronized(lock) {
            jobs.toList().also { jobs.clear() }
        }
        for ((index, next) in batch.withIndex()) {
            try {
                next.run(session)
            } catch (e: InterruptedException) {
                // Only the jobs after the interrupted one are dropped. The interrupted job itself
                // gets no onDropped.
                batch.drop(index + 1).forEach { pending -> runCatching { pending.onDropped() } }
                throw e
            } catch (e: Exception) {
                // One bad job must not strand the rest of the batch.
                runCatching { next.onDropped() }
            }
        }
        // The count covers every job taken, including those that failed or were dropped.
        return batch.size
    }
}
