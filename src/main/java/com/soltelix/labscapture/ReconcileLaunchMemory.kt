package com.soltelix.labscapture

/**
 * Remembers, across passes, when each local photo first appeared on the site and
 * which move was already attempted for it.
 */
class ReconcileLaunchMemory {

    /** False until the first [observe]; entries found on that first pass count as long seen. */
    private var seeded = false
    /**
     * Local id to when it first had a server id.
     */
    val firstSeen = HashMap<String, Long>()

    /** local id -> the last move attempted for it: target group, the server-side
     * group at the time, and when. */
    val attempts = HashMap<String, Attempt>()

    fun observe(photoIds: Map<String, String>, nowMillis: Long) {
        for ((localId, serverId) in photoIds) {
            // An empty server id means not on the site yet; an existing first-seen time is never
            // overwritten.
            if (serverId.isNotEmpty() && firstSeen[localId] == null) {
                // Photos present on the first pass count as long seen, not newly arrived.
                firstSeen[localId] = if (seeded) nowMillis else LONG_AGO
            }
        }
        // Set after the loop, so every entry of the first call gets LONG_AGO.
        seeded = true
    }

    fun recordAttempt(localId: String, target: String, serverGroup: String?, atMillis: Long) {
        attempts[localId] = Attempt(target, serverGroup, atMillis)
    }

    /**
     * True when a move already made for this photo still stands: same target,
     * same server-side group, inside the retry window.
     */
    fun alreadyTried(localId: String, target: String, serverGroup: String?, nowMillis: Long): Boolean {
        val attempt = attempts[localId] ?: return false
        // A changed server-side group or a lapsed window allows the move again.
        return attempt.target == target && attempt.serverGroup == serverGroup &&
            nowMillis - attempt.atMillis < RETRY_AFTER_MILLIS
    }

    data class Attempt(val target: String, val serverGroup: String?, val atMillis: Long)

    companion object {
        /**
         * One hour: 60 * 60 * 1,000 ms.
         */
        const val RETRY_AFTER_MILLIS = 60 * 60 * 1_000L

        /** Seeding value for entries found on the first pass: far in the past. */
        const val LONG_AGO = Long.MIN_VALUE / 4
    }
}
