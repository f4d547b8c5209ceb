package com.soltelix.labscapture

/** Refuses every group move with the malformed-request line. */
internal class GroupReconcilerEnqueueClosure : suspend (GroupMoveRequest) -> GroupEnqueueResult.Refused {
    /**
     * The return type is narrowed to Refused, so callers using this closure never see an accepted
     * move.
     */
    override suspend fun invoke(
        request: GroupMoveRequest,
    ): GroupEnqueueResult.Refused = GroupEnqueueResult.Refused(GroupWords.MALFORMED)
}
