/*
 * Default OpQueue sleeper: suspends the drain coroutine for the backoff milliseconds.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.delay

/**
 * Waits between queue attempts. */
internal class OpQueueAttemptDelayClosure : suspend (Long) -> Unit {
    override suspend fun invoke(millis: Long) = delay(millis)
}
