/*
 * Enqueues a continue for the bound record at the given time and passes the queue's result to
 * controller.say.
 */
package com.soltelix.labscapture

internal class GroupControllerWireQueueSendContinueClosure(
    private val queue: GroupQueueing,
    private val record: GroupRecord,
    private val at: String,
) : suspend (GroupController) -> Unit {
    override suspend fun invoke(controller: GroupController) =
        controller.say(queue.enqueueGroupContinue(record.eventId, record.id, at))
}
