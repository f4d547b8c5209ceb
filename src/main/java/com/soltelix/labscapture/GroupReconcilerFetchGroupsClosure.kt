package com.soltelix.labscapture

/** Always unavailable. */
internal class GroupReconcilerFetchGroupsClosure : suspend (String) -> GroupServerFacts? {
    /**
     * Ignores eventId; callers get the same null as a failed fetch.
     */
    override suspend fun invoke(eventId: String): GroupServerFacts? = null
}
