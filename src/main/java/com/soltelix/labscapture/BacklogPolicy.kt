package com.soltelix.labscapture

/**
 * Decides which per-event backlog counts to report to the server, and when.
 *
 *  - a non-empty backlog is posted when it is first seen, whenever its
 *    count changes, and again as a heartbeat while it stays unchanged;
 *  - once an event has been reported non-empty, a single explicit zero is
 *    posted when it drains;
 *  - an event that never reported a non-empty backlog posts nothing.
 *
 * Pure: state is re-derived from the counts passed in.
 */
object BacklogPolicy {

    /** Keep-alive for an unchanged, non-empty backlog. */
    const val HEARTBEAT_MS = 60_000L

    /** Tick rate of the reporter. */
    const val CHECK_MS = 15_000L

    /** What the server last heard for one event, and when. */
    data class Sent(val eventId: String, val count: Int, val atMillis: Long)

    /**
     * Candidates are events with a backlog now plus events last reported non-empty, so a drained
     * event still gets its zero. Sorting gives a stable posting order. For counts {a=3} and last
     * {b=2}, both a and b are checked, and b posts 0.
     */
    fun due(counts: Map<String, Int>, last: Map<String, Sent>, nowMillis: Long): List<Pair<String, Int>> =
        (counts.filterValues { it > 0 }.keys + last.filterValues { it.count > 0 }.keys)
            .sorted()
            .mapNotNull { eventId ->
                val count = counts[eventId] ?: 0
                if (shouldPost(eventId, count, last[eventId], nowMillis)) eventId to count else null
            }

    fun shouldPost(eventId: String, count: Int, last: Sent?, nowMillis: Long): Boolean =
        when {
            count > 0 -> when {
                // A record that belongs to another event counts as never reported.
                last == null || last.eventId != eventId -> true
                count != last.count -> true          // first report, or progress
                else -> nowMillis - last.atMillis >= HEARTBEAT_MS
            }
            // The backlog drained: exactly one zero after a non-empty report.
            else -> last != null && last.eventId == eventId && last.count > 0
        }
}
