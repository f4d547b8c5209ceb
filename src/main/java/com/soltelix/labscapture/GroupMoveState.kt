package com.soltelix.labscapture

/** A group move in flight. [from] is where the moved ids came from. */
data class GroupMoveState(
    val targetId: String?,
    val targetName: String,
    val movedIds: List<String>,
    val queuedAtMillis: Long,
    val from: List<GroupFrom> = emptyList(),
    val settleTries: Int = 0,
)
