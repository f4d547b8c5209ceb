package com.soltelix.labscapture

/** Default split handler that refuses every request as malformed. */
internal class GroupControllerOnSplitClosure : suspend (GroupSplitRequest) -> GroupEnqueueResult.Refused {
    /**
     * Every split request is refused as malformed without being inspected.
     */
    override suspend fun invoke(request: GroupSplitRequest): GroupEnqueueResult.Refused =
        GroupEnqueueResult.Refused(GroupWords.MALFORMED)
}
