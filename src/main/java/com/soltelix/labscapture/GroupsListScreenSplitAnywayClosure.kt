/*
 * A suspend callback that forwards each invocation to state.runSplit and suspends until it
 * returns.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

internal class GroupsListScreenSplitAnywayClosure(
    private val state: GroupDetailState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.runSplit()
    }
}
