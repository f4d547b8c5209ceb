/*
 * Suspending action that, when invoked, splits the state at the gap it holds.
 */
package com.soltelix.labscapture

internal class GroupEndStateSplitAtGapClosure(
    private val state: GroupEndState,
    private val gap: GroupGaps.Gap
) : suspend () -> Unit {
    override suspend fun invoke() {
        state.split(gap)
    }
}
