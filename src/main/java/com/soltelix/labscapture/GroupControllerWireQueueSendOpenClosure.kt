/*
 * Enqueues an open that carries the bound record's token and sequence number, and hands the result
 * to controller.say.
 */
package com.soltelix.labscapture

internal class GroupControllerWireQueueSendOpenClosure(
    private val queue: GroupQueueing,
    private val record: GroupRecord,
    private val at: String,
) : suspend (GroupController) -> Unit {
    override suspend fun invoke(controller: GroupController) =
        controller.say(queue.enqueueGroupOpen(record.eventId, record.id, record.token, record.seqNo, at, null))
}
