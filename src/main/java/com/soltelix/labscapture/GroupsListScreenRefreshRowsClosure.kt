/*
 * A suspend callback that forwards each invocation to state.refreshRows and suspends until it
 * returns.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

internal class GroupsListScreenRefreshRowsClosure(
    private val state: GroupDetailState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.refreshRows()
    }
}
