package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

internal class GroupsListScreenGroupDetailScreenClosure9x1x1x1(
    private val state: GroupDetailState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.refreshRows()
    }
}
