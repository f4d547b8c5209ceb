package com.soltelix.labscapture

/** Default move handler that refuses every request as malformed. */
internal class GroupControllerOnMoveClosure : suspend (GroupMoveRequest) -> GroupEnqueueResult.Refused {
    /**
     * Every move request is refused as malformed, regardless of its contents.
     */
    override suspend fun invoke(request: GroupMoveRequest): GroupEnqueueResult.Refused =
        GroupEnqueueResult.Refused(GroupWords.MALFORMED)
}
