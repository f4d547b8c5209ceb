package com.soltelix.labscapture

/**
 * A complete render of the group list, built as ONE value: the ungrouped entry, the groups and
 * the offline flag together.
 */
data class GroupListState(
    val ungrouped: GroupListEntry,
    val groups: List<GroupListEntry>,
    val offline: Boolean,
) {
    /** The offline indicator line, or null when reachable. */
    val offlineLine: String? get() = if (offline) GroupListModel.OFFLINE_LINE else null
}
