package com.soltelix.labscapture

import kotlinx.coroutines.delay

/** Suspends for the given number of milliseconds. */
internal class GroupReconcileHostSleepClosure : suspend (Long) -> Unit {
    /**
     * Non-positive values return at once; cancellation of the calling coroutine ends the wait with
     * a CancellationException.
     */
    override suspend fun invoke(millis: Long) = delay(millis)
}
