package com.soltelix.labscapture

/**
 * What the Shot Roll needs to render a listing. The result is immutable, so a composition always sees exactly one consistent state.
 *
 * @property groupModeOn Whether the list is rendered as groups.
 * @property busyLocalIds Local ids whose member is in the middle of a regroup.
 */
data class ReconcileSnapshot(
    val eventId: String,
    val rows: List<GroupRollRow>,
    val records: List<GroupRecord>,
    val photoIds: Map<String, String>,
    val uploadsPending: Boolean,
    val busyLocalIds: Set<String> = emptySet(),
    val groupModeOn: Boolean = true
)
