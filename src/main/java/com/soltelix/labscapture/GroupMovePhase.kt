package com.soltelix.labscapture

/**
 * Where a group move stands, read off the local rows: [Moving] while it is
 * still in flight, [Moved] when done, [Partly] with a note, [Refused] when
 * members did not land in the target.
 */
sealed class GroupMovePhase {
    object Moving : GroupMovePhase()
    /**
     * Counts only members found in the rows and already in the target.
     */
    data class Moved(val count: Int) : GroupMovePhase()
    /** unsettled = the move finished but a note came with it. */
    data class Partly(val words: String, val movedCount: Int, val unsettled: Boolean = false) :
        GroupMovePhase()
    /**
     * Text from a refusal note or from the caller.
     */
    data class Refused(val words: String) : GroupMovePhase()
}
