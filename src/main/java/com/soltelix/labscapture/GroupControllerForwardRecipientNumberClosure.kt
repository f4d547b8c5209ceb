/*
 * Captures one recipient's four strings and, when invoked with a controller, hands them to its
 * onRecipient method.
 */
package com.soltelix.labscapture

internal class GroupControllerForwardRecipientNumberClosure(
    private val eventId: String,
    private val groupId: String,
    private val destination: String,
    private val requestId: String,
) : suspend (GroupController) -> GroupEnqueueResult {
    /**
     * Returns the result of onRecipient unchanged.
     */
    override suspend fun invoke(controller: GroupController): GroupEnqueueResult =
        controller.onRecipient(eventId, groupId, destination, requestId)
}
