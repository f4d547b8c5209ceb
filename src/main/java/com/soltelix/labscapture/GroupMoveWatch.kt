package com.soltelix.labscapture

object GroupMoveWatch {
    /**
     * A move queued less than this long ago reads as Moving even with nothing pending.
     */
    const val MOVED_GRACE_MILLIS = 3_000L

    fun phase(
        movedIds: List<String>,
        targetId: String?,
        rows: List<GroupRollRow>,
        groupOpsPending: Boolean,
        notes: List<GroupNote>,
        millisSinceQueued: Long,
        refusedWords: (all: Boolean, count: Int) -> String,
    ): GroupMovePhase {
        // If row ids repeat, the last row with that id is used.
        val byId = rows.associateBy { it.id }
        // Members missing from the rows are left out of the count.
        val visible = movedIds.filter { byId[it] != null }
        // This check comes before the pending and grace checks, so a mismatch gives Refused or
        // Partly even while ops are still pending.
        val mismatched = visible.count { !GroupSkipFix.sameGroup(byId[it]?.groupId, targetId) }
        val moved = visible.size - mismatched
        return when {
            // Some members are not in the target: a refusal note wins, then
            // any other note, then the caller's own words.
            mismatched > 0 -> {
                val refusal = notes.firstOrNull { it.refused == true }
                if (refusal != null) {
                    GroupMovePhase.Refused(refusal.text)
                } else {
                    val info = notes.firstOrNull()
                    if (info != null) {
                        GroupMovePhase.Partly(info.text, movedCount = moved)
                    } else {
                        // all is true when every visible member is out of the target. With 3
                        // visible and 3 mismatched, that gives (true, 3).
                        GroupMovePhase.Refused(refusedWords(mismatched == visible.size, mismatched))
                    }
                }
            }
            // Nothing pending and the grace is up: a non-refusal note makes
            // it an unsettled Partly, otherwise the move is done.
            !groupOpsPending && millisSinceQueued >= MOVED_GRACE_MILLIS ->
                notes.firstOrNull { it.refused != true }
                    ?.let { GroupMovePhase.Partly(it.text, movedCount = moved, unsettled = true) }
                    ?: GroupMovePhase.Moved(moved)
            else -> GroupMovePhase.Moving
        }
    }

}
