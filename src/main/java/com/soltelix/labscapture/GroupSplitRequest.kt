package com.soltelix.labscapture

/**
 * What the server is given to move photos out of one group into a new one.
 */
data class GroupSplitRequest(
    val eventId: String,
    val sourceGroupId: String,
    val newGroupId: String,
    val newToken: String,
    val newSeqNo: Int,
    val localOpIds: List<String>,
)
