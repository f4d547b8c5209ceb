package com.soltelix.labscapture

/**
 * One-shot events emitted by the group queue.
 */
sealed class GroupQueueEvent {
    /**
     * The code is nullable, so an open can be confirmed without one; consumers must handle that.
     */
    data class OpenConfirmed(val groupId: String, val code: String?) : GroupQueueEvent()
    data class CloseSent(val groupId: String) : GroupQueueEvent()
    /**
     * A queued move was refused.
     * @param askedGroupId the group the move targeted, if any.
     * @param from the source groups of the refused move.
     * @param words the refusal text.
     */
    data class MoveRefused(
        val askedGroupId: String?,
        val from: List<GroupFrom>,
        val words: String,
    ) : GroupQueueEvent()
    /**
     * Content was moved while other items were skipped; [count] is
     * reported to the user.
     */
    data class MovedSkippingOthers(val count: Int) : GroupQueueEvent()
}
