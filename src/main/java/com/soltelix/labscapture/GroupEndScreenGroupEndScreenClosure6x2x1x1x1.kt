package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

internal class GroupEndScreenGroupEndScreenClosure6x2x1x1x1(
    private val state: GroupEndState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.confirmSplit()
    }
}
