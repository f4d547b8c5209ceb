/*
 * Clears memory for an overflow: each fullsDropped id is taken out of both fullCache and
 * fullOrder, and each rowsDropped id goes through roll.forgetThumb.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/** Drops the in-memory cache entries of dropped items. */
internal class RollAddForgetDroppedCacheClosure(
    private val overflow: Roll.Overflow,
    private val roll: Roll
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (old in overflow.fullsDropped) {
            roll.fullCache.remove(old)
            roll.fullOrder.remove(old)
        }
        for (old in overflow.rowsDropped) roll.forgetThumb(old)
    }
}
