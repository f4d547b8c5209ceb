package com.soltelix.labscapture

/**
 * Whether the note log holds a refused move, at or after [since], for the
 * current owner and for the group of one of the targets. Without an owner
 * nothing counts as refused.
 */
internal class GroupReconcileHostRefusedMoveSinceClosure(
    private val groups: GroupController,
    private val groupNotes: suspend () -> List<GroupNote>,
) : suspend (Long, List<String>) -> Boolean {
    override suspend fun invoke(since: Long, targets: List<String>): Boolean {
        val owner = groups.owner() ?: return false
        return groupNotes().any { n ->
            n.refused == true &&
                n.action == GroupAction.MOVE.wire &&
                n.atMillis >= since &&
                n.eventId == owner.eventId &&
                GroupOwner.of(n.account ?: "", n.workspaceId, n.eventId) == owner &&
                targets.any { t -> GroupSkipFix.sameGroup(t, n.groupId) }
        }
    }
}
