package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/** Coroutine body of a split: runs [GroupActions.splitBody] for the captured arguments. */
internal class GroupActionsSplitBodyClosure(
    private val controller: GroupController,
    private val group: GroupRecord,
    private val photoOpIds: List<String>,
) : suspend (CoroutineScope) -> GroupSplitResult {
    override suspend fun invoke(scope: CoroutineScope): GroupSplitResult =
        GroupActions.splitBody(controller, group, photoOpIds)
}
