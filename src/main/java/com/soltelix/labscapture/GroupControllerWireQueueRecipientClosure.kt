/*
 * Adapts a GroupQueueing into a suspend function of four strings that enqueues a group recipient.
 */
package com.soltelix.labscapture

internal class GroupControllerWireQueueRecipientClosure(
    private val queue: GroupQueueing,
) : suspend (String, String, String, String) -> GroupEnqueueResult {
    /**
     * The arguments are passed through in the same order.
     */
    override suspend fun invoke(
        event: String,
        group: String,
        destination: String,
        requestId: String,
    ): GroupEnqueueResult = queue.enqueueGroupRecipient(event, group, destination, requestId)
}
