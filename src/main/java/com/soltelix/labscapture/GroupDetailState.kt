package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * What the group-detail screen shows and what its buttons do.
 */
class GroupDetailState(
    private val groups: GroupController,
    /** null = the Ungrouped pile. */
    val groupId: String?,
    /** The server's facts, when known. */
    private val factsNow: () -> GroupServerFacts?,
    private val reads: GroupQueueReads,
    private val gapMemory: GroupGapMemory,
    var now: () -> Long = { System.currentTimeMillis() },
) {
    /** The new group a split sent the selection to; shown instead of [groupId] while set. */
    var splitTo: String? by mutableStateOf(null)
        private set
    /** The group we're looking at: a split's new group when set, else [groupId]. */
    val shownId: String? get() = splitTo ?: groupId
    val isPile: Boolean get() = shownId == null
    var rows: List<GroupRollRow> by mutableStateOf(emptyList())
        private set
    /** The selection boxes. Nothing is checked until someone picks a photo. */
    var selected: Set<String> by mutableStateOf(emptySet())
        private set
    var busy by mutableStateOf(false)
        private set
    var notice: String? by mutableStateOf(null)
        private set
    /** An actual problem (refused, offline…), as opposed to the plain [notice]. */
    var problem: String? by mutableStateOf(null)
        private set
    var record: GroupRecord? by mutableStateOf(null)
        private set
    /** Which other groups on this phone it could move to. */
    var otherGroups: List<GroupRecord> by mutableStateOf(emptyList())
        private set
    /** How many photos the confirm-moving-out dialog is waiting on; null = no dialog. */
    var confirmOut: Int? by mutableStateOf(null)
    /** The split confirmation question; null = none. */
    var confirmSplit: String? by mutableStateOf(null)

    var splitState: GroupSplitState? by mutableStateOf(null)
        private set

    /** A move still waiting for the server's answer. */
    var moveState: GroupMoveState? by mutableStateOf(null)
        private set

    /** Bumps every time this group's QR screen shuts, so [gapPending] is read again. */
    var gapAnswerTick by mutableStateOf(0)
        private set
    // The counter is Compose state that gapPending reads, so bumping it makes anything showing
    // gapPending work it out again after the QR screen shuts.
    fun qrClosed() { gapAnswerTick++ }
    /** Is there still something here worth asking about right now. */
    val gapPending: Boolean
        get() = gapAnswerTick >= 0 && shownId?.let { GroupGaps.firstUnanswered(rows, gapMemory.answered(it)) } != null

    /** Set once this group has been continued. */
    var continued by mutableStateOf(false)
        private set

    /** Called after a move, split or continue changed the groups. */
    var onChanged: () -> Unit = {}

    /** The server's row for the group we're showing; null for the pile and for groups the server doesn't list. */
    private val serverRow: GroupListRow?
        get() = shownId?.let { factsNow()?.row(it) }

    /** The server's cover photo for this group, or null. */
    val serverCoverId: String? get() = serverRow?.coverPhotoId

    /** From this phone's own record while it has one; otherwise the server's row, then a plain fallback. */
    val name: String get() {
        val rec = record
        if (rec != null) return GroupNames.groupName(rec.code, rec.seqNo)
        serverRow?.let { return GroupNames.groupName(it.code, it.seqNo) }
        return if (shownId == null) tr("Ungrouped", "Sin grupo", "Sans groupe", "Sem grupo", "Ohne Gruppe") else tr("This group", "Este grupo", "Ce groupe", "Este grupo", "Diese Gruppe")
    }
    /** The status line. Delegates to the pure function; the pile has a fixed one. */
    val status: String
        get() = if (isPile) GroupListModel.UNGROUPED_STATUS else GroupListModel.status(record?.let { GroupLocalInfo.of(it, rows) },
            serverRow,
            factsNow() != null)

    /** Title line: name and the larger of the local and server photo counts. */
    val titleLine: String
        get() = "$name · ${GroupNames.countText(maxOf(rows.size, serverRow?.photoCount ?: 0))}"

    /** The note comparing the server's count with this phone's. */
    val othersLine: String? get() = GroupDetailModel.othersNote(serverRow?.photoCount, rows.size)

    /** Only for a local record that isn't mirrored. */
    val showsQr: Boolean get() = record?.let { it.mirrored != true } ?: false

    val ordered: List<GroupRollRow> get() = GroupDetailModel.ordered(rows)

    fun toggle(id: String) {
        selected = if (id in selected) selected - id else selected + id
        // Any change to the selection clears both messages.
        notice = null; problem = null
    }

    fun clear() { selected = emptySet() }

    /** Re-read the rows, selection, record and other groups from this phone's data. */
    fun refreshLocal() {
        val account = groups.owner()?.eventId
        val local = account?.let { groups.roll?.groupRows(it) ?: emptyList() } ?: emptyList()
        val gid = shownId
        // The pile is this account's rows with no group. With no owner it is empty.
        rows = if (gid != null) groups.rows(gid) else local.filter { it.groupId == null }
        // The selection is cut to ids still present in rows.
        selected = selected.intersect(rows.map { it.id }.toSet())
        record = gid?.let { groups.record(it) }
        // Lists only records other than the shown one that have an assignment, newest opened
        // first.
        otherGroups = groups.records()
            .filter { !GroupQueueRules.sameId(it.id, shownId) }
            .filter { GroupController.assignment(it) != null }
            .sortedWith(GroupDetailStateNewestOpenedFirstClosure())
    }

    /** Re-read locally, then follow any pending split and move. */
    suspend fun refreshRows() {
        refreshLocal()
        watchSplit()
        watchMove()
    }

    /** True while a move or split is pending or the group is open. */
    val needsPolling: Boolean get() = moveState != null || splitState != null || record?.isOpen == true

    private suspend fun groupOpsPending(): Boolean = groups.queueWork().groupOpCount > 0

    private suspend fun movedNotes(targetId: String?, sinceMillis: Long): List<GroupNote> = reads.notes().filter {
        // A note stamped up to one second before the move was queued still counts. For example, a
        // move queued at 10_000 ms accepts notes from 9_000 ms on. With a null target, only notes
        // whose groupId is null match.
        it.action == GroupAction.MOVE.wire && it.atMillis >= sinceMillis - 1_000 &&
            (if (targetId == null) it.groupId == null else GroupQueueRules.sameId(it.groupId, targetId))
    }

    /** Follows a pending split's move and reports how far it got. */
    private suspend fun watchSplit() {
        val s = splitState ?: return
        // Follow the split only while the screen still shows its new group. A refused split clears
        // splitTo, which also stops this.
        if (splitTo != s.newGroupId) return
        val account = groups.owner()?.eventId ?: return
        val sourceName = groups.record(s.sourceId)?.let { GroupNames.groupName(it.code, it.seqNo) }
            ?: tr("its group", "su grupo", "son groupe", "o grupo anterior", "der vorherigen Gruppe")
        val createdName = record?.let { GroupNames.groupName(it.code, it.seqNo) }
            ?: tr("the new group", "el grupo nuevo", "le nouveau groupe", "o novo grupo", "der neuen Gruppe")
        when (val phase = GroupMoveWatch.phase(s.movedIds, s.newGroupId, groups.roll?.groupRows(account) ?: emptyList(),
            groupOpsPending(), movedNotes(s.newGroupId, s.queuedAtMillis),
            now() - s.queuedAtMillis,
            { all, back -> GroupWords.splitMoveRefused(all, back, sourceName) })) {
            is GroupMovePhase.Moving -> notice = GroupSplitModel.movingLine(s.movedIds.size, createdName)
            is GroupMovePhase.Moved -> {
                notice = GroupSplitModel.movedLine(s.movedIds.size, createdName)
                // splitState goes but splitTo stays, so the screen keeps showing the new group.
                splitState = null
            }
            is GroupMovePhase.Partly -> { notice = null; problem = phase.words }
            is GroupMovePhase.Refused -> {
                notice = null
                problem = phase.words
                // Dropping splitTo returns the screen to groupId, and refreshLocal then re-reads
                // that group's rows.
                splitTo = null
                splitState = null
                refreshLocal()
            }
        }
    }

    // Unlike watchMove's first look, this passes false where the live queued-operation check goes,
    // and it reuses the notes already read.
    private fun movePhase(m: GroupMoveState, account: String, notes: List<GroupNote>): GroupMovePhase =
        GroupMoveWatch.phase(m.movedIds, m.targetId, groups.roll?.groupRows(account) ?: emptyList(), false,
            notes, now() - m.queuedAtMillis, GroupMoveWords::refused)

    /** Follows a pending move and reports how far it got. */
    private suspend fun watchMove() {
        val original = moveState ?: return
        var m = original
        val account = groups.owner()?.eventId ?: return
        val notes = movedNotes(m.targetId, m.queuedAtMillis)
        val pending = groupOpsPending()
        var phase = GroupMoveWatch.phase(m.movedIds, m.targetId, groups.roll?.groupRows(account) ?: emptyList(),
            pending, notes, now() - m.queuedAtMillis) { allBack, back -> GroupMoveWords.refused(allBack, back) }
        // An unsettled partial move: put photos back and look again; with nothing put back, wait up to three
        // more rounds before reporting it.
        if (phase is GroupMovePhase.Partly && phase.unsettled) {
            // Photos of other phones are always put back. Never-uploaded ones are put back only
            // when a note says so.
            val restored = groups.putBackPhotosOfOtherPhones() + if (notes.any {
                GroupWords.isNeverUploaded(it.text)
            }) groups.putBackNeverUploaded(m.from, m.movedIds) else 0
            if (restored > 0) phase = movePhase(m, account, notes)
            else if (m.settleTries < 3) {
                // Each round without progress uses one of three tries. A fourth unsettled round
                // with nothing put back falls through and reports Partly.
                m = m.copy(settleTries = m.settleTries + 1)
                moveState = m
                notice = GroupDetailModel.movingLine(m.movedIds.size, m.targetName)
                // Returning leaves problem and moveState as they are, so the next refresh looks
                // again.
                return
            }
        }
        when (phase) {
            is GroupMovePhase.Moving -> notice = GroupDetailModel.movingLine(m.movedIds.size, m.targetName)
            is GroupMovePhase.Moved -> {
                // A move that reports zero photos ends quietly, with no notice.
                notice = if (phase.count > 0) GroupDetailModel.moveDone(phase.count, m.targetName) else null
                moveState = null
            }
            is GroupMovePhase.Partly -> {
                // The done line appears only when the move settled and at least one photo got
                // there.
                notice = if (!phase.unsettled && phase.movedCount > 0) {
                    GroupDetailModel.moveDone(phase.movedCount, m.targetName)
                } else null
                problem = phase.words
                moveState = null
            }
            is GroupMovePhase.Refused -> {
                notice = null
                problem = phase.words
                moveState = null
            }
        }
    }

    /** Opens the move-out confirmation for the selected photos. */
    fun askMoveOut() {
        val n = selected.size
        if (n == 0) return
        // confirmOut holds the count the dialog asks about. An empty selection opens nothing.
        if (GroupDetailModel.needsConfirmation(true)) confirmOut = n
    }

    /** Move the selection to [target]; photos already there are left out of the watched move.
     *
     *  @param target the destination group; null = the Ungrouped pile. */
    suspend fun move(target: GroupRecord?) {
        // Refreshing first drops selected photos that are no longer in this group's rows.
        refreshLocal()
        val ids = selected.toList()
        if (ids.isEmpty() || busy) return
        busy = true; notice = null; problem = null
        // Clearing splitState makes watchSplit stop following an earlier split.
        splitState = null
        val alreadyHere = rows.filter { GroupSkipFix.sameGroup(it.groupId, target?.id) }.map { it.id }.toSet()
        // Every selected id goes to GroupActions.move, but only photos not already in the target
        // are watched.
        val moved = ids.filter { it !in alreadyHere }
        // Each moved photo's previous group is kept so a put-back can return it there.
        val fromMembers = rows.filter { it.id in moved }
            .map { GroupFrom(it.id, it.groupId, it.groupToken, it.groupSeq, it.groupOpenedAt) }
        val targetName = target?.let { GroupNames.groupName(it.code, it.seqNo) }
            ?: tr("Ungrouped", "Sin grupo", "Sans groupe", "Sem grupo", "Ohne Gruppe")
        when (val result = GroupActions.move(groups, ids, target)) {
            is GroupMoveResult.Done -> {
                if (result.count > 0) {
                    // Nothing is watched unless the move took at least one photo. now() here is
                    // the start of the window for matching notes.
                    moveState = GroupMoveState(target?.id, targetName, moved, now(), fromMembers)
                    notice = GroupDetailModel.movingLine(result.count, targetName)
                }
                selected = emptySet()
            }
            is GroupMoveResult.Refused -> problem = result.words
        }
        // busy is cleared before refreshRows, so the watchers run at once, and onChanged runs even
        // when the move was refused.
        busy = false
        refreshRows()
        onChanged()
    }

    /** Checks the split; the guard's verdict decides whether it is refused, needs confirmation or runs now. */
    suspend fun splitHere() {
        refreshLocal()
        val source = record
        if (source == null) { problem = GroupDetailModel.GROUP_NOT_FOUND_FOR_SPLIT; return }
        GroupDetailModel.splitProblem(rows, selected)?.let { problem = it; return }
        val people = GroupSplitGuard.signedUp(serverRow?.recipientCount, reads.ledger(), source.id)
        when (val v = GroupSplitGuard.verdict(source.isOpen, name, people)) {
            is GroupSplitGuard.Verdict.EndFirst -> {
                problem = v.words
                notice = null
            }
            is GroupSplitGuard.Verdict.Confirm -> confirmSplit = v.question
            is GroupSplitGuard.Verdict.Go -> runSplit()
        }
    }

    /** Split the selection into a new group and follow the photos there. */
    suspend fun runSplit() {
        // The question is cleared first, so the dialog closes even when the split stops below.
        confirmSplit = null
        // The checks are repeated because this also runs later from the confirmation, when rows or
        // the selection may have changed.
        refreshLocal()
        val source = record ?: return
        if (busy) return
        GroupDetailModel.splitProblem(rows, selected)?.let { problem = it; return }
        val ids = GroupDetailModel.splitIds(rows, selected)
        busy = true; notice = null; problem = null
        when (val result = GroupActions.split(groups, source, ids)) {
            is GroupSplitResult.Done -> {
                val made = result.newGroup
                splitState = GroupSplitState(source.id, made.id, ids, result.moveOpIds, now())
                // Setting splitTo switches shownId, so refreshRows reads the new group's rows and
                // watchSplit follows it.
                splitTo = made.id
                selected = emptySet()
                notice = GroupSplitModel.movingLine(ids.size, GroupNames.groupName(made.code, made.seqNo))
            }
            is GroupSplitResult.Refused -> problem = result.words
        }
        busy = false
        refreshRows()
        onChanged()
    }

    /** The group this screen could continue; null for the pile, a group still open here, or one the server
     *  still has open. */
    fun continueMatch(): GroupContinueModel.Match? {
        val id = shownId ?: return null
        val rec = record
        val server = serverRow
        return when {
            rec != null -> {
                // A group still open on this phone cannot be continued.
                if (rec.isOpen) null
                else {
                    val local = GroupLocalInfo.of(rec, rows)
                    // The count shown is the larger of this phone's rows and the server's count.
                    GroupContinueModel.Match(local.id, local.name, local.seqNo, local.code,
                        maxOf(rows.size, server?.photoCount ?: 0), local.coverLocalId, server?.coverPhotoId,
                        GroupContinueModel.Match.Source.THIS_PHONE)
                }
            }
            // With no local record, only a group the server lists as closed can be continued.
            server != null && !server.open -> GroupContinueModel.Match(id, GroupNames.groupName(server.code, server.seqNo),
                server.seqNo, server.code, server.photoCount, null, server.coverPhotoId,
                GroupContinueModel.Match.Source.OTHER_PHONE)
            else -> null
        }
    }

    /** Continue this group, unless another group is open on this phone; the flow confirms and joins. */
    suspend fun continueThis(loadFacts: suspend (String) -> GroupServerFacts?) {
        if (busy) return
        val m = continueMatch() ?: return
        val openGroup = groups.openGroup
        // Only one group can be open on this phone. An open one blocks continuing with a problem
        // that names it.
        if (openGroup != null) {
            problem = GroupContinueModel.endFirst(GroupNames.groupName(openGroup.code, openGroup.seqNo))
            return
        }
        busy = true; problem = null
        val result = GroupContinueFlow.confirmAndJoin(groups, m, loadFacts)
        busy = false
        // continued and onChanged happen only when the join succeeded. Otherwise the flow's
        // problem is shown.
        if (result.joined) { continued = true; onChanged() } else problem = result.problem
    }
}
