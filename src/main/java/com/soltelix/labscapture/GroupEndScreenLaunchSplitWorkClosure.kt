package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/** Runs the given work inside a coroutine scope. */
internal class GroupEndScreenLaunchSplitWorkClosure(
    private val work: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        work()
    }
}
