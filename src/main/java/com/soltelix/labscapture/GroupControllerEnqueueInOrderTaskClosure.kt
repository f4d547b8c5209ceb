package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Runs the work after the previous job has finished and returns its result. */
internal class GroupControllerEnqueueInOrderTaskClosure<T>(
    private val previous: Job?,
    private val work: suspend (GroupController) -> T,
    private val controller: GroupController
) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T {
        // Order holds even when the previous job failed, since join waits for completion without
        // rethrowing its error.
        previous?.join()
        return work(controller)
    }
}
