package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/** Coroutine body of a move: runs [GroupActions.moveBody] for the captured arguments. */
internal class GroupActionsMoveBodyClosure(
    private val controller: GroupController,
    private val photoOpIds: List<String>,
    private val target: GroupRecord,
) : suspend (CoroutineScope) -> GroupMoveResult {
    override suspend fun invoke(scope: CoroutineScope): GroupMoveResult =
        GroupActions.moveBody(controller, photoOpIds, target)
}
