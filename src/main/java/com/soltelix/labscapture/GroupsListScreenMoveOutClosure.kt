/*
 * A suspend callback that calls state.move with null instead of a target group.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

internal class GroupsListScreenMoveOutClosure(
    private val state: GroupDetailState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.move(null)
    }
}
