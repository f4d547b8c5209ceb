package com.soltelix.labscapture

import java.util.Locale

/**
 * Reconciles this device's photo grouping with the server: plans corrective
 * moves from a local snapshot and the server's view, enqueues them, waits for
 * them to settle and reports the outcome through the note callbacks.
 */
class GroupReconciler(
    private val memory: ReconcileLaunchMemory = ReconcileLaunchMemory(),
) {
    var now: () -> Long = { System.currentTimeMillis() }
    var fetchPhotos: suspend (event: String) -> List<ReconcileServerPhoto>? =
        GroupReconcilerFetchPhotosClosure()
    var fetchGroups: suspend (event: String) -> GroupServerFacts? =
        GroupReconcilerFetchGroupsClosure()
    var snapshot: suspend () -> ReconcileSnapshot? = GroupReconcilerSnapshotClosure()
    var enqueue: suspend (GroupMoveRequest) -> GroupEnqueueResult =
        GroupReconcilerEnqueueClosure()
    var noteFixing: (Int) -> Unit = {}
    var noteFixed: (Int) -> Unit = {}
    var noteFixFailed: (Int) -> Unit = {}

    /** Checked once a batch has settled; true reports the pass as failed. */
    var refusedMoveSince: suspend (since: Long, targets: List<String>) -> Boolean =
        GroupReconcilerRefusedMoveSinceClosure()
    var sleep: suspend (Long) -> Unit = GroupReconcilerSleepClosure()

    /** Polls allowed for a batch to settle (~30 s), then give up quietly. */
    var settlePolls = 30
    var settlePollMillis = 1_000L

    /** Records the given photo ids in launch memory at the current time. */
    fun observe(photoIds: Map<String, String>) = memory.observe(photoIds, now())

    /**
     * One reconcile pass. Returns the number of photos whose moves were
     * enqueued; a call while a pass is already running returns 0.
     */
    suspend fun run(): Int {
        // A plain flag, not a lock: a second call made while this pass is suspended sees true and
        // returns 0 instead of starting an overlapping pass.
        if (isRunning) return 0
        isRunning = true
        try {
            return runLocked()
        } finally {
            isRunning = false
        }
    }

    var isRunning = false
        private set

    private suspend fun runLocked(): Int {
        val initial = snapshot()
            ?.takeIf { it.groupModeOn }
            ?: return 0
        // Recorded before the pending-uploads check, so first-seen times build up even on passes
        // that stop early.
        observe(initial.photoIds)
        val event = initial.eventId
        // Leave the event alone while uploads are still pending.
        if (initial.uploadsPending) return 0
        val facts = fetchGroups(event) ?: return 0
        val server = fetchPhotos(event) ?: return 0
        // Re-read after the network fetches; if the event changed or group mode went off
        // meanwhile, the fetched facts no longer apply.
        val snap = snapshot()
            ?.takeIf { it.eventId == event && it.groupModeOn }
            ?: return 0
        observe(snap.photoIds)
        val t = now()
        // Ids and group ids are lowercased on both sides so lookups ignore case. A null value
        // means the server has the photo ungrouped, which differs from an absent key.
        val serverGroupNow = HashMap<String, String?>()
        for (s in server) {
            // Null counts as not uploaded here, so only photos known to come from this device are
            // compared.
            if (s.uploadedByThisDevice != true) continue
            serverGroupNow[s.id.lowercase(Locale.ROOT)] =
                s.groupId?.lowercase(Locale.ROOT)
        }
        // Rows with a missing or empty server id are left out of the plan.
        val photos = snap.rows.mapNotNull { row ->
            val serverId = snap.photoIds[row.id]
                ?.ifEmpty { return@mapNotNull null }
                ?: return@mapNotNull null
            val desired = row.groupId?.lowercase(Locale.ROOT)
            if (desired != null) {
                val sid = serverId.lowercase(Locale.ROOT)
                val observedGroupId = serverGroupNow[sid]
                // Launch memory only suppresses a move when the server reports this photo; unknown
                // photos are always planned.
                if (serverGroupNow.containsKey(sid) &&
                    memory.alreadyTried(row.id, desired, observedGroupId, t)
                ) return@mapNotNull null
            }
            ReconcilePhoto(
                localId = row.id,
                serverId = serverId,
                localGroupId = row.groupId,
                confirmedAtMillis = memory.firstSeen[row.id] ?: t,
            )
        }
        val plan = GroupReconcileCore.plan(
            ReconcileInput(
                nowMillis = t,
                uploadsPending = snap.uploadsPending,
                photos = photos,
                server = server,
                busyLocalIds = snap.busyLocalIds,
                visibleGroupIds = facts.rows.map { it.id.lowercase(Locale.ROOT) }.toSet(),
                confirmedOpenIds = snap.records
                    .filter { it.openConfirmed }
                    .map { it.id.lowercase(Locale.ROOT) }
                    .toSet(),
            ),
        )
        var fixedThisPass = 0
        // Local ids a batch was actually handed to — the waiter keys on these.
        val attempted = HashSet<String>()
        // Targets this pass touched, for the refusal check afterwards.
        val targets = ArrayList<String>()
        for (batch in plan) {
            // Each request carries the event the photos belong to.
            val result = enqueue(
                GroupMoveRequest(
                    event,
                    batch.localIds,
                    batch.targetGroupId,
                    null,
                ),
            )
            // A refused batch counts toward nothing and records no attempt.
            if (result is GroupEnqueueResult.Refused) continue
            // Counts photos, not batches: two batches of 3 give 6.
            fixedThisPass += batch.localIds.size
            for (id in batch.localIds) {
                attempted.add(id)
                val serverId = snap.photoIds[id]?.lowercase(Locale.ROOT) ?: ""
                memory.recordAttempt(
                    id,
                    batch.targetGroupId,
                    serverGroupNow[serverId],
                    t,
                )
            }
            targets.add(batch.targetGroupId)
        }
        if (fixedThisPass > 0) {
            noteFixing(fixedThisPass)
            // The outcome is published only once the batch has settled.
            val ids = attempted.toSet()
            // If the batch does not settle, neither fixed nor failed is reported, though the count
            // is still returned.
            if (settled(ids)) {
                val refused = refusedMoveSince(t, targets)
                if (refused) noteFixFailed(fixedThisPass) else noteFixed(fixedThisPass)
            }
        }
        return fixedThisPass
    }

    /**
     * Polls until none of [ids] is busy any more; false if a snapshot is
     * missing or the polls run out.
     */
    private suspend fun settled(ids: Set<String>): Boolean {
        // At least one check runs even when settlePolls is zero or negative.
        repeat(maxOf(1, settlePolls)) {
            val s = snapshot() ?: return false
            if (s.busyLocalIds.none { it in ids }) return true
            sleep(settlePollMillis)
        }
        return false
    }
}
