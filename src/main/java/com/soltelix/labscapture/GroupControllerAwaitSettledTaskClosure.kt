package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/** Waits for the task to settle, ignoring any failure. */
internal class GroupControllerAwaitSettledTaskClosure(
    private val task: Deferred<*>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { task.await() }
    }
}
