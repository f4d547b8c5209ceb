/*
 * Polls the printer's status after a job is sent and reports the outcome through the shared
 * AtomicReferences rather than a return value. finalStatus gets the code that ended the job,
 * timedOut is set when the deadline passes, and seenWorking and firstWorkingAt record whether and
 * when printing was seen. The caller reads these references after the loop returns.
 */
package com.soltelix.labscapture

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Watches the printer after the job was sent, once a poll interval, until it ends:
 * idle again after it was seen printing (or after the never-started grace), a fault,
 * or the [deadline].
 */
class UsbPrintBoxRunOneWatchJobClosure(
    private val box: UsbPrintBox,
    private val deadline: Long,
    private val timedOut: AtomicReference<Boolean?>,
    private val finalStatus: AtomicReference<Int?>,
    private val seenWorking: AtomicReference<Boolean?>,
    private val firstWorkingAt: AtomicReference<Long?>,
    private val sentAt: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            delay(UsbPrintBox.POLL_MILLIS)
            // A missing session or a failed read gives null. That skips the group check, but the
            // deadline test below can still end the loop.
            val code = box.lock.withLock { runCatching { box.session?.status() }.getOrNull() }
            val now = System.currentTimeMillis()
            if (code != null) {
                box.statusCode = code
                when (DnpStatus.group(code)) {
                    DnpStatus.Group.PRINTING -> {
                        seenWorking.set(true)
                        // compareAndSet keeps only the first time printing was seen; later
                        // PRINTING polls leave it unchanged.
                        firstWorkingAt.compareAndSet(null, now)
                    }
                    // Idle counts as finished only after printing has been seen, or once
                    // NEVER_STARTED_GRACE_MILLIS has passed since sentAt. Without that condition,
                    // an idle reading taken before the printer picks the job up would end the
                    // watch at once.
                    DnpStatus.Group.IDLE -> if (seenWorking.get() == true ||
                        now - sentAt >= UsbPrintBox.NEVER_STARTED_GRACE_MILLIS
                    ) {
                        finalStatus.set(code)
                        return
                    }
                    DnpStatus.Group.FIXABLE, DnpStatus.Group.HARDWARE -> {
                        finalStatus.set(code)
                        return
                    }
                    else -> Unit
                }
            }
            if (now > deadline) {
                timedOut.set(true)
                return
            }
        }
    }
}
