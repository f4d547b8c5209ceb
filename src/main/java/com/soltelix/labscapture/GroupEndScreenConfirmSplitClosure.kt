/*
 * Suspending action that ignores its scope and just confirms the state's split.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

internal class GroupEndScreenConfirmSplitClosure(
    private val state: GroupEndState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.confirmSplit()
    }
}
