package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives [BacklogPolicy] on a timer, posting due backlog counts through the
 * current API client.
 */
object BacklogReporter {

    private var job: Job? = null

    /**
     * Calling stop first means only one loop ever runs.
     */
    fun start(scope: CoroutineScope, client: () -> ApiClient?, counts: () -> Map<String, Int>) {
        stop()
        job = scope.launch {
            // This record lives only as long as the job. After a restart, drained events get no
            // zero and non-empty ones post again.
            var last = mapOf<String, BacklogPolicy.Sent>()
            while (isActive) {
                // The delay comes first, so the first post happens one CHECK_MS after start.
                delay(BacklogPolicy.CHECK_MS)
                val now = System.currentTimeMillis()
                val api = client() ?: continue   // no client yet: post nothing
                val due = BacklogPolicy.due(counts(), last, now)
                for ((eventId, count) in due) {
                    // A thrown call counts as not heard, so it is retried on the next tick.
                    val ok = runCatching { api.postBacklog(eventId, count) }.getOrDefault(false)
                    // Record only what the server actually heard: a missed
                    // zero must be re-sent, not assumed delivered.
                    if (ok) last = last + (eventId to BacklogPolicy.Sent(eventId, count, now))
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
