/*
 * Changes roll.items in place, then returns what trimming dropped together with a copy of the
 * items, the two inputs the delete-files closure takes.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/** Inserts a new item at the head of the roll, then trims the roll. */
internal class RollAddInsertAtHeadClosure(
    private val roll: Roll,
    private val opId: String,
    private val name: String?,
    private val folderId: String?,
    private val folderName: String?,
    private val shotAtMillis: Long?,
    private val group: GroupAssignment?,
) : suspend (CoroutineScope) -> Pair<Roll.Overflow, List<RollItem>> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Roll.Overflow, List<RollItem>> {
        // Index 0 puts the newest entry first; dateMillis is the insert time, not shotAtMillis,
        // and all four group fields stay null when group is null.
        roll.items.add(
            0,
            RollItem(opId, System.currentTimeMillis(), folderId = folderId, folderName = folderName, name = name, shotAtMillis = shotAtMillis,
                groupId = group?.groupId, groupToken = group?.token, groupSeq = group?.seq, groupOpenedAt = group?.openedAt)
        )
        // Trim runs after the insert, so the new item is part of what trim sees.
        val overflow = roll.trim()
        // toList copies, so the returned snapshot does not change with later edits to roll.items.
        return overflow to roll.items.toList()
    }
}
