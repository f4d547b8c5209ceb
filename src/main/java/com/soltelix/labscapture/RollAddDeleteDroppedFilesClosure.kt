/*
 * Deletes the full image of each fullsDropped id and both the full and thumbnail images of each
 * rowsDropped id, and only then writes the given item list through roll.persist.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/** Deletes the files of dropped entries, then persists the snapshot. */
internal class RollAddDeleteDroppedFilesClosure(
    private val overflow: Roll.Overflow,
    private val roll: Roll,
    private val snapshot: List<RollItem>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The Boolean result of each delete is ignored, so a missing file does not stop the loop
        // or the persist.
        for (old in overflow.fullsDropped) roll.fullFile(old).delete()
        for (old in overflow.rowsDropped) {
            roll.fullFile(old).delete()
            roll.thumbFile(old).delete()
        }
        roll.persist(snapshot)
    }
}
