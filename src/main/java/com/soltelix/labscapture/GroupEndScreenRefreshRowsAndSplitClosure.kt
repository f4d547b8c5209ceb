/*
 * Suspending action that runs the state's refresh and then its split refresh.
 */
package com.soltelix.labscapture

internal class GroupEndScreenRefreshRowsAndSplitClosure(
    private val state: GroupEndState
) : suspend () -> Unit {
    override suspend fun invoke() {
        state.refresh()
        state.refreshSplit()
    }
}
