package com.soltelix.labscapture

/** Lightweight projection of a shot row for group roll computation. */
data class GroupRollRow(
    val id: String,
    val shotAtMillis: Long?,
    val groupId: String?,
    // Optional group label; defaults keep callers that don't pass it source-compatible.
    val groupToken: String? = null,
    /** Position of this shot within its group. */
    val groupSeq: Int? = null,
    /** When the group was opened. */
    val groupOpenedAt: String? = null,
)
