package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The state behind the end-of-group screen: the screen observes these and calls these.
 */
class GroupEndState(
    /** The finished group as it arrived. */
    val startInfo: GroupEndInfo,
    private val groups: GroupController,
    private val gapMemory: GroupGapMemory,
    /** Online names / quick links, remembered so an offline end still shows them. */
    private val memory: GroupServerMemory,
    /** The server address, read now — never fixed when the screen was built. */
    private val server: () -> String,
) {
    /** Splits at the tapped gap once [enableSplit] has been called. */
    var onSplit: ((GroupGaps.Gap) -> Unit)? = null

    /**
     * After a split, the group this screen now describes. `startInfo` stays the
     * finished group.
     */
    var switched by mutableStateOf<GroupEndInfo?>(null)
        private set
    val info: GroupEndInfo get() = switched ?: startInfo

    /** The group's photos in roll order. A split changes this and the frame follows. */
    var rows by mutableStateOf(groups.rows(info.id))
        private set

    /** Split points already answered, so a kept gap stops asking. */
    var answeredGaps by mutableStateOf(gapMemory.answered(info.id))
        private set

    /** Online truth about this group, when there was a connection to ask. */
    var facts by mutableStateOf<GroupServerFacts?>(null)
        private set

    /** The code recorded on the phone for this group. */
    var liveCode by mutableStateOf<String?>(null)
        private set

    /** True when the finished group can no longer be audience open. */
    var openRefused by mutableStateOf(false)
        private set

    /** Why a continue-work action could not start (or finish), for the status line. */
    var problem by mutableStateOf<String?>(null)
        private set

    /** Which roll photo stands where the group's own teaching slide would. */
    var coverId by mutableStateOf(GroupEndModel.coverId(groups.rows(info.id)))
        private set

    /** Reads of the phone's queue: the signup ledger and the queue notes. */
    var reads: GroupQueueReads = GroupQueueReads()

    var now: () -> Long = { System.currentTimeMillis() }

    /**
     * A split waiting on the host's say-so. Holds which gap it will cut at, so
     * confirming splits where they asked even after the frame refreshed.
     */
    data class PendingSplit(val question: String, val gapBefore: String)

    /** The split awaiting confirmation, if one is. Set before anything is queued. */
    var askSplit by mutableStateOf<PendingSplit?>(null)

    /** True while the split commit is running (nothing else starts). */
    var splitting by mutableStateOf(false)
        private set

    /** The last split, until the part work continues on is heard from. */
    var splitState by mutableStateOf<GroupSplitState?>(null)
        private set

    /** Only read while [splitState] is set. */
    var splitPhase by mutableStateOf<GroupMovePhase>(GroupMovePhase.Moving)
        private set

    /** The quiet thought about the group that stayed behind. */
    var keptNote by mutableStateOf<String?>(null)
        private set

    /** Keeps "Start another group" from starting twice in quick succession. */
    private val startGuard = GroupStartGuard()

    /** Wires [onSplit] to run [split] through the given launcher. */
    fun enableSplit(launch: (suspend () -> Unit) -> Unit) {
        onSplit = { gap -> launch { split(gap) } }
    }

    /**
     * The group's code: the server's non-blank one first, then the code recorded
     * on the phone, then the one the group started with.
     */
    val code: String?
        get() = facts?.row(info.id)?.code?.takeIf { it.isNotBlank() } ?: (liveCode ?: info.code)

    /** The hero the end screen draws — one builder, every caller. */
    val model: GroupEndModel
        get() = GroupEndModel(
            GroupNames.groupName(code, info.seqNo),
            // Falls back to the recorded count while no rows are loaded.
            if (rows.isEmpty()) info.photoCount else rows.size,
            code,
            memory.resolveCodePrefix(facts, server(), info.eventId),
        )

    val qrBase: String?
        get() = memory.resolveQrBase(facts, server())

    val qrString: String?
        get() = GroupEndModel.qrString(info, openRefused, qrBase)

    /**
     * The gap asked about next. [GroupGaps.firstUnanswered] surfaces one question
     * at a time, earliest first.
     */
    val gap: GroupGaps.Gap?
        get() = GroupGaps.firstUnanswered(rows, answeredGaps)

    /** Whether the guard is what holds the answer back. */
    val holdsBack: Boolean get() = GroupGapGate.holdsBack(gap)

    /** Keep the group together — remember it so the question stops coming back. */
    fun keepTogether(g: GroupGaps.Gap) {
        // Stored per group id, and also added to the in-memory set, so gap moves on to the next
        // question right away.
        gapMemory.keep(info.id, g.idBefore)
        answeredGaps = answeredGaps + g.idBefore
    }

    /** Take the latest online truth and remember the names the audience will see. */
    fun applyFacts(answer: GroupListResponse?) {
        // A null answer, such as when offline, keeps the facts already held.
        val gathered = answer ?: return
        facts = memory.remember(gathered, server(), info.eventId)
    }

    /**
     * Begin the next group. Returns false (with [problem] set) when it cannot
     * start — the caller should say why rather than appearing to do nothing.
     */
    fun startNext(): Boolean {
        val t = now()
        // A repeat tap that the guard blocks counts as started, so the caller shows no problem and
        // no second group begins.
        if (startGuard.blocks(groups, t)) return true
        return if (groups.start(false) != null) { startGuard.started(t); true } else {
            problem = groups.problem ?: "A new group could not be started."; false
        }
    }

    /** The status line for the last split's move. */
    val splitLine: String? get() {
        val s = splitState ?: return null
        return when (val p = splitPhase) {
            is GroupMovePhase.Moving -> GroupSplitModel.movingLine(s.movedIds.size, model.name)
            is GroupMovePhase.Moved -> GroupSplitModel.movedLine(s.movedIds.size, model.name)
            is GroupMovePhase.Refused -> p.words
            is GroupMovePhase.Partly -> p.words
        }
    }

    /**
     * Both a refused move and a partly landed one are shown as warnings.
     */
    val splitIsWarning: Boolean get() = splitPhase is GroupMovePhase.Refused || splitPhase is GroupMovePhase.Partly

    /**
     * After a refusal the screen is back on the earlier group, so the kept note is hidden.
     */
    val keptLine: String? get() = if (splitPhase is GroupMovePhase.Refused) null else keptNote

    /**
     * Split the finished group at this gap. The live record is read now, so the
     * guards judge the group as it currently is.
     */
    suspend fun split(gap: GroupGaps.Gap) {
        val source = groups.record(info.id)
        if (source == null) {
            problem = GroupDetailModel.GROUP_NOT_FOUND_FOR_SPLIT
            return
        }
        if (splitting) return
        // Signups count from the server row and the phone's own ledger.
        val signedUp = GroupSplitGuard.signedUp(facts?.row(source.id)?.recipientCount,
            reads.ledger(), source.id)
        when (val verdict = GroupSplitGuard.verdict(source.isOpen, model.name, signedUp)) {
            is GroupSplitGuard.Verdict.EndFirst -> { problem = verdict.words; return }
            is GroupSplitGuard.Verdict.Confirm -> {
                // Only the gap's id is kept, not the Gap itself, so that confirming re-locates it
                // in the rows as they are then.
                askSplit = PendingSplit(verdict.question, gap.idBefore)
                return
            }
            is GroupSplitGuard.Verdict.Go -> runSplit(source, gap.idBefore)
        }
    }

    /** Run the split the host confirmed at this dialog. */
    suspend fun confirmSplit() {
        val pending = askSplit ?: return
        // Cleared before running, so the dialog closes and a second confirm finds nothing pending.
        askSplit = null
        // If the record is gone by confirm time, the split is dropped without setting problem.
        val source = groups.record(info.id) ?: return
        runSplit(source, pending.gapBefore)
    }

    private suspend fun runSplit(source: GroupRecord, gapId: String) {
        // confirmSplit reaches here without the check in split, so the running-split guard is
        // repeated.
        if (splitting) return
        // Re-read the gap so the split acts on the current rows.
        refresh()
        // The gap is found again by the id of the photo before it, in rows that were just
        // refreshed. If that gap is gone, nothing happens and splitting is never set.
        val current = GroupGaps.gaps(rows).firstOrNull { it.idBefore == gapId } ?: return
        // This is set before the suspending split call, so a second split or confirm that arrives
        // meanwhile returns early at the checks above.
        splitting = true
        problem = null
        when (val result = GroupActions.split(groups, source, current.idsAfter)) {
            is GroupSplitResult.Done ->
                switchTo(result.newGroup, source, current.idsAfter, result.moveOpIds)
            is GroupSplitResult.Refused ->
                problem = result.words
        }
        splitting = false
    }

    /**
     * Show the new group on this screen. The move is queued, so its rows start
     * empty and fill as the moves land.
     */
    private fun switchTo(made: GroupRecord, source: GroupRecord, movedIds: List<String>, moveOpIds: List<String>) {
        liveCode = null; facts = null; coverId = null
        rows = emptyList()
        openRefused = false
        // This is read for made.id because switched is not set yet, and info still names the
        // source group.
        answeredGaps = gapMemory.answered(made.id)
        // From here on, info is the new group, so the refresh below loads its rows, cover and
        // code.
        switched = GroupSplitModel.infoAfterSplit(made, movedIds.size)
        // The queue time stamped here is the baseline that refreshSplit measures move notes and
        // elapsed time against.
        splitState = GroupSplitState(source.id, made.id, movedIds, moveOpIds, now())
        splitPhase = GroupMovePhase.Moving
        refresh()
    }

    /**
     * Watch the split's moves land, from the phone's own queue, and update the
     * split and kept lines.
     */
    suspend fun refreshSplit() {
        val s = splitState ?: return
        val e = groups.owner()?.eventId ?: return
        val src = groups.record(s.sourceId)
        // If the source record is gone, the message uses "its group" as the name.
        val sourceName = src?.let { GroupNames.groupName(it.code, it.seqNo) } ?: "its group"
        // Move notes for the new group, queued since the split (with a second of slack).
        val notes = reads.notes().filter {
            // A note stamped up to a second early still counts. For example, with queuedAt 10_000,
            // notes from 9_000 onward match.
            it.action == GroupAction.MOVE.wire && it.atMillis >= s.queuedAtMillis - 1000L &&
                GroupQueueRules.sameId(it.groupId, s.newGroupId)
        }
        val phase = GroupMoveWatch.phase(
            movedIds = s.movedIds,
            targetId = s.newGroupId,
            rows = groups.roll?.groupRows(e).orEmpty(),
            groupOpsPending = groups.queueWork().groupOpCount > 0,
            notes = notes,
            millisSinceQueued = now() - s.queuedAtMillis,
        ) { allBack, back -> GroupWords.splitMoveRefused(allBack, back, sourceName) }
        if (phase != splitPhase) splitPhase = phase
        src?.let {
            val line = GroupSplitModel.keptLine(sourceName, groups.rows(it.id).size)
            if (line != keptNote) keptNote = line
        }
        // A refused move sends the screen back to the earlier group.
        if (phase is GroupMovePhase.Refused && switched != null) goBackToTheEarlierGroup()
    }

    /** Undo the switch: show the earlier finished group again (its moves bounced). */
    private fun goBackToTheEarlierGroup() {
        // Clearing switched first makes info the finished group again before its gaps, rows and
        // cover are read. splitState stays set, so the refused words remain on the status line.
        switched = null
        liveCode = null; facts = null
        openRefused = false
        answeredGaps = gapMemory.answered(info.id)
        val mine = groups.rows(info.id)
        rows = mine
        coverId = GroupEndModel.coverId(mine)
        // Only a non-empty recorded code is restored. Otherwise code falls back to the group's
        // starting code.
        groups.record(info.id)?.code?.takeIf { it.isNotEmpty() }?.let { liveCode = it }
    }

    /** Follow the group's photos and code (they change with a split; open can be refused). */
    fun refresh() {
        val mine = groups.rows(info.id)
        if (mine != rows) rows = mine
        val cover = GroupEndModel.coverId(mine)
        if (cover != coverId) coverId = cover
        val rec = groups.record(info.id)
        // A blank or missing record code never clears liveCode. Only a different, non-empty code
        // replaces it.
        rec?.code?.takeIf { it.isNotEmpty() && it != liveCode }?.let { liveCode = it }
        // A missing record reads as not refused.
        val refused = rec?.openRefusedAtMillis != null
        if (refused != openRefused) openRefused = refused
    }
}
