package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/**
 * Runs [block] inside the coroutine launched for it.
 */
internal class AppStoreLaunchOwnedClosure(
    private val block: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The launched coroutine ends when block returns, and anything block throws propagates out of
     * it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        block()
    }
}
