/*
 * Enqueues a close for the bound record, with its time and reason, and passes the queue's result
 * to controller.say.
 */
package com.soltelix.labscapture

internal class GroupControllerWireQueueSendCloseClosure(
    private val queue: GroupQueueing,
    private val record: GroupRecord,
    private val at: String,
    private val reason: String,
) : suspend (GroupController) -> Unit {
    override suspend fun invoke(controller: GroupController) =
        controller.say(queue.enqueueGroupClose(record.eventId, record.id, at, reason))
}
