package com.soltelix.labscapture

/** Passes the split request to the controller's split handler. */
internal class GroupControllerForwardSplitRequestClosure(
    private val request: GroupSplitRequest
) : suspend (GroupController) -> GroupEnqueueResult {
    override suspend fun invoke(controller: GroupController): GroupEnqueueResult =
        controller.onSplit(request)
}
