package com.soltelix.labscapture

/**
 * Outcome of enqueueing a group: queued (with the op ids), already queued (nothing re-enqueued),
 * or refused (never queued, with the reasons in words).
 */
sealed class GroupEnqueueResult {
    data class Queued(val opIds: List<String>) : GroupEnqueueResult()
    data class AlreadyQueued(val opId: String) : GroupEnqueueResult()
    data class Refused(val words: String) : GroupEnqueueResult()
    /**
     * Both Queued and AlreadyQueued return false here; only Refused means nothing was queued.
     */
    fun isRefused(): Boolean = this is Refused
}
