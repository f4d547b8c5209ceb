package com.soltelix.labscapture

internal class GroupControllerWireQueueClosure3x1(
    private val queue: GroupQueueing,
    private val record: GroupRecord,
    private val at: String,
) : suspend (GroupController) -> Unit {
    override suspend fun invoke(controller: GroupController) =
        controller.say(queue.enqueueGroupContinue(record.eventId, record.id, at))
}
