package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/** Runs the queue until it is empty. */
class UsbPrintBoxDrainQueueClosure(private val box: UsbPrintBox) : suspend (CoroutineScope) -> Unit {
    /**
     * Completes only when drain() completes, so awaiting this awaits the whole drain.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        box.drain()
    }
}
