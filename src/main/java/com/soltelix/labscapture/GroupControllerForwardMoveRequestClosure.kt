package com.soltelix.labscapture

/** Passes the move request to the controller's move handler. */
internal class GroupControllerForwardMoveRequestClosure(
    private val request: GroupMoveRequest
) : suspend (GroupController) -> GroupEnqueueResult {
    override suspend fun invoke(controller: GroupController): GroupEnqueueResult =
        controller.onMove(request)
}
