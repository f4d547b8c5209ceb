package com.soltelix.labscapture

/** Queues a group move through [GroupController]. */
internal class GroupReconcileHostQueueMoveClosure(
    private val groups: GroupController,
) : suspend (GroupMoveRequest) -> GroupEnqueueResult {
    override suspend fun invoke(request: GroupMoveRequest): GroupEnqueueResult =
        groups.queueMove(request)
}
