package com.soltelix.labscapture

/** Move-enqueue wiring: the bulk-reassign hand-off to the durable [GroupQueueing] queue. */
internal class GroupControllerWireQueueBulkMoveClosure(
    private val queue: GroupQueueing,
) : suspend (GroupMoveRequest) -> GroupEnqueueResult {
    override suspend fun invoke(request: GroupMoveRequest): GroupEnqueueResult =
        queue.enqueueGroupMove(
            request.eventId,
            request.localOpIds,
            emptyList(),
            request.targetGroupId,
            request.from,
        )
}
