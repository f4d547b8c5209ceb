package com.soltelix.labscapture

/**
 * A note about an action on a group, kept with the workspace it belongs to.
 */
data class GroupNote(
    val id: String,
    val action: String,
    val groupId: String?,
    val eventId: String,
    val text: String,
    val atMillis: Long,
    val account: String?,
    val workspaceId: String?,
    val refused: Boolean? = null,
)
