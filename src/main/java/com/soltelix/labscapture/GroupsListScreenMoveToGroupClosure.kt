/*
 * A suspend callback that calls state.move, passing the same target given at construction on every
 * invocation.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

internal class GroupsListScreenMoveToGroupClosure(
    private val state: GroupDetailState,
    private val target: GroupRecord,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.move(target)
    }
}
