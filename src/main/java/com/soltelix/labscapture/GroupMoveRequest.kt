/*
 * Holds one event's group move: local op ids, a target group id that may be null, and optional
 * origins.
 */
package com.soltelix.labscapture

data class GroupMoveRequest(
    val eventId: String,
    val localOpIds: List<String>,
    val targetGroupId: String?,
    val from: List<GroupFrom>?,
)
