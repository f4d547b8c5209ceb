package com.soltelix.labscapture

import kotlinx.coroutines.delay

/**
 * Bounded-backoff cover retry. A group's cover may not be available right away, so the cover is
 * re-probed up to [ATTEMPTS] times with a linear backoff of `1000 * attempt` ms.
 */
object GroupCoverRetry {

    /** Probes at most 6 times. */
    const val ATTEMPTS = 6

    /**
     * The delay before attempt [attempt] (0-based): no wait before the first attempt, then
     * `1000 * attempt` ms.
     */
    fun delayBeforeAttemptMillis(attempt: Int): Long = if (attempt <= 0) 0L else 1000L * attempt

    /**
     * Runs [probe] up to [ATTEMPTS] times, [sleep]ing [delayBeforeAttemptMillis] before each, returning
     * the first non-null result or null when every attempt missed. Injectable sleep keeps it pure.
     */
    suspend fun <T> load(probe: () -> T?, sleep: suspend (Long) -> Unit = { delay(it) }): T? {
        // Worst case waits 0+1000+2000+3000+4000+5000 = 15000 ms over six probes.
        repeat(ATTEMPTS) { attempt ->
            sleep(delayBeforeAttemptMillis(attempt))
            val result = probe()
            // Returning here exits load, so no further sleeps or probes run.
            if (result != null) return result
        }
        // Reached only after all six probes returned null.
        return null
    }
}
