package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Runs the work only after the previously queued job has finished. */
internal class GroupControllerChainClosure(
    private val previous: Job?,
    private val work: suspend (GroupController) -> Unit,
    private val controller: GroupController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Join waits even if the previous job failed or was cancelled; null starts the work at
        // once.
        previous?.join()
        work(controller)
    }
}
