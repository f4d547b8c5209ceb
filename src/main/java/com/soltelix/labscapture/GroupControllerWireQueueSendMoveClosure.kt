package com.soltelix.labscapture

/**
 * Move-report wiring: enqueues a move of [opIds] into [group] and reports the result through the
 * controller. Does nothing when no event id is known.
 */
internal class GroupControllerWireQueueSendMoveClosure(
    private val group: GroupRecord?,
    private val eventId: () -> String?,
    private val queue: GroupQueueing,
    private val opIds: List<String>,
) : suspend (GroupController) -> Unit {
    override suspend fun invoke(controller: GroupController) {
        val event = group?.eventId ?: eventId()
        if (event != null) {
            controller.say(
                queue.enqueueGroupMove(
                    event,
                    opIds,
                    emptyList(),
                    group?.id,
                    null,
                ),
            )
        }
    }
}
