package com.soltelix.labscapture

/**
 * A pending split of photos out of the group [sourceId] into the new group
 * [newGroupId], queued at [queuedAtMillis].
 */
data class GroupSplitState(
    val sourceId: String,
    val newGroupId: String,
    val movedIds: List<String>,
    val moveOpIds: List<String>,
    val queuedAtMillis: Long,
)
