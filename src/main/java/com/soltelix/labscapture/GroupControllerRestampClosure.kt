/*
 * Applies one assignment to a fixed list of photo ids through a callback, and retries only the ids
 * whose first call returned false.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Re-stamps each id; ids that fail are retried once, after an optional delay. */
internal class GroupControllerRestampClosure(
    private val ids: List<String>,
    private val restampQueued: suspend (photoId: String, assignment: GroupAssignment) -> Boolean,
    private val assignment: GroupAssignment,
    private val controller: GroupController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val failed = ids.filterNot { restampQueued(it, assignment) }
        // When nothing failed, there is no delay and no second pass.
        if (failed.isEmpty()) return
        // A zero or negative value skips the wait.
        if (controller.restampRetryMillis > 0L) delay(controller.restampRetryMillis)
        // Results of the second pass are discarded.
        failed.forEach { restampQueued(it, assignment) }
    }
}
