package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The GROUPS SCREEN's reducer: the server roll folded with what this device holds, plus one-shot
 * server-facts acquisition for the current event.
 */
class GroupsListState(
    private val groups: GroupController,
    private val loadFacts: suspend (String) -> GroupServerFacts?,
) {
    var facts by mutableStateOf<GroupServerFacts?>(null)
        private set
    var asked by mutableStateOf(false)
        private set
    var state: GroupListState? by mutableStateOf(null)
        private set

    val eventId: String? get() = groups.owner()?.eventId

    fun rebuild() {
        val event = eventId
        // With no event or no roll, the roll is empty and the ungrouped count is zero.
        val roll = event?.let { groups.roll?.groupRows(it) }.orEmpty()
        val summaries = groups.records().map { GroupLocalInfo.of(it, roll) }
        val ungrouped = roll.filter { it.groupId == null }
        val built = GroupListModel.build(
            local = summaries,
            server = facts?.takeIf { asked }?.rows,
            ungroupedCount = ungrouped.size,
            ungroupedCover = GroupEndModel.coverId(ungrouped),
        )
        // Until the facts were asked for, the list has no server rows, so it shows as offline.
        state = built
    }

    /** One-shot facts load for the current event. */
    suspend fun reload() {
        // Without an owner event nothing loads and asked stays false.
        val event = eventId ?: return
        facts = loadFacts(event)
        // asked turns true even when loadFacts returned null, so from then on the list reflects
        // that answer rather than the not-yet-asked state.
        asked = true
        rebuild()
    }
}
