package com.soltelix.labscapture

/** Always unavailable. */
internal class GroupReconcilerFetchGroupsClosure : suspend (String) -> FetchResult<List<GroupSummary>>? {
    override suspend fun invoke(eventId: String): FetchResult<List<GroupSummary>>? = null
}
