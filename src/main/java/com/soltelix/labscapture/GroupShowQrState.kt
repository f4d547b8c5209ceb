package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** What one group's screen holds: which gaps were decided, the QR, and splits. */
class GroupShowQrState(
    private val groups: GroupController,
    val record: GroupRecord,
    private val gapMemory: GroupGapMemory,
    private val memory: GroupServerMemory,
    private val server: () -> String,
    private val facts: () -> GroupServerFacts?,
    private val reads: GroupQueueReads = GroupQueueReads(),
) {
    /** Gap boundaries the host has answered. */
    var answered by mutableStateOf<Set<String>>(gapMemory.answered(record.id)); private set
    /** Problems said plainly; cleared when a split starts. */
    var problem by mutableStateOf<String?>(null); private set
    /** A pending split ask: the question to show. */
    var askSplit by mutableStateOf<String?>(null)
    /**
     * Kept beside askSplit so confirmSplit knows which gap the pending question was about.
     */
    private var askGapBefore: String? = null
    var splitting by mutableStateOf(false); private set
    /** A split went through: the group is closed. */
    var closed by mutableStateOf(false); private set

    val name: String get() = GroupNames.groupName(record.code, record.seqNo)

    /** The first gap this group still has unanswered. */
    val gap: GroupGaps.Gap? get() = GroupGaps.firstUnanswered(groups.rows(record.id), answered)

    /** The group's sign-up code. */
    val qrString: String? get() {
        // A group whose opening was refused shows no code.
        if (record.openRefusedAtMillis != null) return null
        val base = memory.resolveQrBase(facts(), server()) ?: return null
        return GroupQr.url(base, record.token, record.eventId)
    }
    val qrLabel: String get() = "Sign-up code for $name"

    /** "Together": the gap stays in this group. */
    fun keepTogether(g: GroupGaps.Gap) {
        gapMemory.keep(record.id, g.idBefore)
        // The local set is updated as well, so gap moves to the next unanswered gap without
        // rereading.
        answered = answered + g.idBefore
    }

    /** "Split": counts who signed up first, then asks or splits. */
    suspend fun askOrSplit(g: GroupGaps.Gap) {
        // The record is read again because whether it is open can change after this screen was
        // built.
        val live = groups.record(record.id) ?: run { problem = GroupDetailModel.GROUP_NOT_FOUND_FOR_SPLIT; return }
        val signedUp = GroupSplitGuard.signedUp(facts()?.row(live.id)?.recipientCount, reads.ledger(), live.id)
        when (val v = GroupSplitGuard.verdict(live.isOpen, name, signedUp)) {
            is GroupSplitGuard.Verdict.EndFirst -> problem = v.words
            is GroupSplitGuard.Verdict.Confirm -> { askGapBefore = g.idBefore; askSplit = v.question }
            is GroupSplitGuard.Verdict.Go -> runSplit(g.idBefore)
        }
    }
    /**
     * The question is cleared first so it is gone even when the split returns early.
     */
    suspend fun confirmSplit() { askSplit = null; askGapBefore?.let { runSplit(it) } }

    private suspend fun runSplit(gapBefore: String) {
        // A second tap while a split runs does nothing.
        if (splitting) return
        val live = groups.record(record.id) ?: return
        // The gap is found again in the current rows; if it no longer exists, nothing is split.
        val g = GroupGaps.gaps(groups.rows(record.id)).firstOrNull { it.idBefore == gapBefore } ?: return
        splitting = true
        problem = null
        when (val r = GroupActions.split(groups, live, g.idsAfter)) {
            is GroupSplitResult.Done -> closed = true
            is GroupSplitResult.Refused -> problem = r.words
        }
        splitting = false
    }
}
