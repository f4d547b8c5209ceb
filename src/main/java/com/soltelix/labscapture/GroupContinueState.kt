package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Screen-scoped state for finding a group to continue and joining it. The lookup runs over the local group
 *  records first and only fetches the group's server facts through [loadFacts] when the outcome needs a signal
 *  and an event is open.
 */
class GroupContinueState(
    private val groups: GroupController,
    private val loadFacts: suspend (eventId: String) -> GroupServerFacts?,
) {
    val openName: String? get() = groups.openGroup?.let { GroupNames.groupName(it.code, it.seqNo) }
    var text by mutableStateOf("")
        private set

    /** A lookup check+fetch is in flight. */
    var finding by mutableStateOf(false)
        private set
    var outcome by mutableStateOf<GroupContinueModel.Outcome?>(null)
        private set

    /** The problem reported by the last failed [yes]. */
    var problem by mutableStateOf<String?>(null)
        private set
    val canFind: Boolean get() = !finding && text.trim().isNotEmpty()
    val match: GroupContinueModel.Match? get() = (outcome as? GroupContinueModel.Outcome.Found)?.match
    fun typed(t: String) {
        text = t
        outcome = null
        problem = null
    }

    /** Reset for a new search. */
    fun no() {
        outcome = null
        text = ""
    }

    /** Local info for every group record, paired with the owner's event roll rows when there are any. */
    private fun localInfos(): List<GroupLocalInfo> {
        val rows = groups.owner()?.eventId?.let { groups.roll?.groupRows(it) } ?: emptyList()
        return groups.records().map { GroupLocalInfo.of(it, rows) }
    }

    suspend fun find() {
        if (finding) return
        finding = true
        problem = null
        val local = localInfos()
        // Snapshot the text before suspending; both lookups use it, and the stale check below
        // compares against it.
        val typedSignal = text
        val openNameNow = openName
        // The first pass is local only. Server facts are fetched just when it asks for a signal
        // and the owner has an open event.
        var out = GroupContinueModel.lookup(
            input = typedSignal,
            openGroupName = openNameNow,
            local = local,
            server = null,
        )
        val eventId = groups.owner()?.eventId
        if (out is GroupContinueModel.Outcome.NeedsSignal && eventId != null) {
            // If loadFacts returns null, the lookup is repeated with no server rows.
            val facts = loadFacts(eventId)
            out = GroupContinueModel.lookup(
                input = typedSignal,
                openGroupName = openNameNow,
                local = local,
                server = facts?.rows,
            )
        }
        // Cleared before the stale check, so a dropped result does not leave finding stuck on.
        finding = false
        // If the text changed while the fetch ran, the result is stale — drop it.
        if (text != typedSignal) return
        outcome = out
    }

    /** Confirms [m] and joins its group. Returns whether it joined; on failure the reason is left in [problem]. */
    suspend fun yes(m: GroupContinueModel.Match): Boolean {
        // Shares the finding flag with find, so a confirm and a lookup never overlap. A busy call
        // returns false without setting problem.
        if (finding) return false
        finding = true
        problem = null
        val r = GroupContinueFlow.confirmAndJoin(groups, m, loadFacts)
        finding = false
        if (!r.joined) problem = r.problem
        return r.joined
    }
}
