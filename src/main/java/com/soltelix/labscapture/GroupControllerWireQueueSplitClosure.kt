package com.soltelix.labscapture

/**
 * Split-enqueue wiring: hands a split request to the durable [GroupQueueing] queue verbatim,
 * with an empty extra list.
 */
internal class GroupControllerWireQueueSplitClosure(
    private val queue: GroupQueueing,
) : suspend (GroupSplitRequest) -> GroupEnqueueResult {
    override suspend fun invoke(request: GroupSplitRequest): GroupEnqueueResult =
        queue.enqueueGroupSplit(
            request.eventId,
            request.sourceGroupId,
            request.newGroupId,
            request.newToken,
            request.newSeqNo,
            request.localOpIds,
            emptyList(),
        )
}
