package com.soltelix.labscapture

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The in-group observation of the End screen: one immediate fetch and refresh on entry, then a
 * refresh every beat (2 seconds by default). The loop suspends, so it ends when its caller's
 * coroutine is cancelled.
 */
object GroupEndBeat {
    /**
     * Every [refetchEveryBeats]th beat re-fetches while the group still needs a code. A fetch
     * is only started when no earlier one is still running.
     */
    suspend fun run(
        fetch: suspend () -> Unit,
        refresh: suspend () -> Unit,
        needsCode: () -> Boolean,
        beatMillis: Long = 2000L,
        refetchEveryBeats: Int = 5,
    ) = coroutineScope {
        // Holds the last launched fetch so a slow one is never overlapped by another.
        var fetchInFlight: Job? = null
        fun fetchSoon() {
            // The fetch is a child of coroutineScope, so cancelling the caller cancels it too.
            if (fetchInFlight?.isActive != true) fetchInFlight = launch { fetch() }
        }
        fetchSoon()
        var beats = 0
        while (true) {
            // Refresh runs before the first delay so the screen updates at once on entry.
            refresh()
            delay(beatMillis)
            // Counts completed beats. With the defaults, refetches fall on beats 5, 10, … so every
            // 10 s. refetchEveryBeats must be positive, since zero makes the remainder throw.
            beats++
            if (needsCode() && beats % refetchEveryBeats == 0) fetchSoon()
        }
    }
}
