package com.soltelix.labscapture

internal class GroupEndScreenGroupEndScreenClosure5x1x2(
    private val state: GroupEndState
) : suspend () -> Unit {
    override suspend fun invoke() {
        state.refresh()
        state.refreshSplit()
    }
}
