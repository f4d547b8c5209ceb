package com.soltelix.labscapture

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The offline queue: every mutation goes through here, durably.
 *
 * All state is touched only on a single-permit lane, and the `draining` flag
 * keeps a second drain loop from starting while one is running.
 */
class OpQueue(
    internal val dir: File,
    private val scope: CoroutineScope,
    private val sleeper: suspend (Long) -> Unit = OpQueueAttemptDelayClosure(),
) : GroupQueueing {
    // parallelism 1: only one body on this lane can ever run at a time.
    private val lane = Dispatchers.Default.limitedParallelism(1)

    /**
     * List order is send order. Drain always works on the head, and ops that are set aside go to
     * the back.
     */
    internal var ops: MutableList<PendingOp> = mutableListOf()
    /**
     * Entries are not removed anywhere in this class. Spot, delete, move, group and share ops can
     * still resolve a photo after its upload op has left the queue. Persisted together with ops.
     */
    private val photoIds = mutableMapOf<String, String>() // uploadOpId -> server photo id
    private val stateFile = File(dir, "queue.json")

    private var sender: OpSender? = null
    private var sessionId: String? = null
    private var onChange: ((QueueSnapshot) -> Unit)? = null
    private var drainJob: Job? = null
    /**
     * Set by kick before the drain job starts, and cleared only in drain's finally block.
     */
    private var draining = false
    private var offline = false
    private var credentialRejected = false
    /**
     * Progress of the upload in flight. It is reset on every exit path, so a finished or failed
     * upload never keeps showing progress.
     */
    private var currentUploadId: String? = null
    private var currentProgress = 0.0

    init {
        dir.mkdirs()
        load()
    }

    /*
     * If the file cannot be read or will not parse we start empty.
     */
    private fun load() {
        // A missing or unreadable file just means an empty queue.
        val raw = runCatching { stateFile.readText() }.getOrNull() ?: return
        val root = runCatching { JSONObject(raw) }.getOrNull()
        if (root == null) {
            Tlog.w("queue: queue.json exists (${raw.length} chars) and does not parse, starting empty")
            return
        }
        // Entries that fromJson cannot read are skipped, so one bad entry does not lose the rest.
        val arr = root.optJSONArray("ops") ?: JSONArray()
        val loaded = mutableListOf<PendingOp>()
        for (i in 0 until arr.length()) {
            PendingOp.fromJson(arr.getJSONObject(i))?.let { loaded.add(it) }
        }
        ops = loaded
        val pid = root.optJSONObject("photoIds") ?: JSONObject()
        for (k in pid.keys()) {
            val v = pid.optString(k)
            // Empty ids are skipped because any entry here counts as a landed upload.
            if (v.isNotEmpty()) photoIds[k] = v
        }
    }

    /**
     * Called on the lane after every change to ops or photoIds. If the write fails, memory keeps
     * the newer state and the failure is only logged.
     */
    internal fun persist() {
        val root = JSONObject()
        val arr = JSONArray()
        ops.forEach { arr.put(it.toJson()) }
        root.put("ops", arr)
        val pid = JSONObject()
        photoIds.forEach { (k, v) -> pid.put(k, v) }
        root.put("photoIds", pid)
        if (!writeAtomicText(stateFile, root.toString())) {
            Tlog.w("queue: COULD NOT SAVE THE QUEUE FILE, what is owed is now stale on disk")
        }
    }

    /**
     * Publishes, then kicks, so ops waiting since load start draining once a sender exists.
     */
    suspend fun configure(
        sender: OpSender,
        sessionId: String?,
        onChange: (QueueSnapshot) -> Unit,
    ) = withContext(lane) {
        this@OpQueue.sender = sender
        this@OpQueue.sessionId = sessionId
        this@OpQueue.onChange = onChange
        publish()
        kick()
    }

    suspend fun snapshot(): QueueSnapshot = withContext(lane) { buildSnapshot() }

    suspend fun serverPhotoId(uploadOpId: String): String? =
        withContext(lane) { photoIds[uploadOpId] }

    // --- enqueue ---

    suspend fun enqueueCreateEvent(
        eventId: String, name: String, clientName: String, firstDay: String, lastDay: String,
    ) = withContext(lane) {
        // the event is already waiting to be created
        if (ops.any { it.kind == OpKind.CREATE_EVENT && it.eventId == eventId }) return@withContext
        // create_event must always run before anything that references the event
        ops.add(0, PendingOp(
            id = java.util.UUID.randomUUID().toString(),
            kind = OpKind.CREATE_EVENT,
            eventId = eventId,
            eventName = name,
            clientName = clientName,
            firstDay = firstDay,
            lastDay = lastDay,
        ))
        // Persisted before kick, so the op is on disk before it can be sent.
        persist()
        publish()
        Tlog.d("queue: enqueued createEvent $name, depth now ${ops.size}")
        kick()
    }

    /**
     * The closure runs as the lane body, under the same single-permit rule as the other enqueue
     * calls.
     */
    suspend fun enqueueUpload(
        opId: String, eventId: String, jpeg: ByteArray, displayName: String? = null,
        folderId: String? = null, cameraClockOffset: Int? = null, group: GroupAssignment? = null,
    ): Boolean = withContext(
        lane,
        OpQueueStageUploadClosure(opId, this, jpeg, displayName, eventId, folderId, cameraClockOffset, group),
    )

    suspend fun enqueueSpot(eventId: String, uploadOpId: String, destination: String, tapX: Double, tapY: Double) = withContext(lane) {
        // Appended at the tail, so it normally runs after its upload. resolvePhotoId handles an
        // upload that has not landed yet.
        ops.add(PendingOp(
            id = java.util.UUID.randomUUID().toString(),
            kind = OpKind.SPOT,
            eventId = eventId,
            uploadOpId = uploadOpId,
            destination = destination,
            tapX = tapX,
            tapY = tapY,
        ))
        persist()
        publish()
        kick()
    }

    suspend fun enqueueDelete(eventId: String, uploadOpId: String) = withContext(lane) {
        ops.add(PendingOp(
            id = java.util.UUID.randomUUID().toString(),
            kind = OpKind.DELETE,
            eventId = eventId,
            uploadOpId = uploadOpId,
        ))
        persist()
        publish()
        kick()
    }

    suspend fun enqueueMove(eventId: String, uploadOpId: String, folderId: String?) = withContext(lane) {
        ops.add(PendingOp(
            id = java.util.UUID.randomUUID().toString(),
            kind = OpKind.MOVE,
            eventId = eventId,
            uploadOpId = uploadOpId,
            folderId = folderId,
        ))
        persist()
        publish()
        kick()
    }

    // --- drain ---

    /**
     * Kick the drain loop. Does nothing while a drain is already running.
     */
    internal fun kick() {
        // All shown callers run on the lane, so this check and the set below cannot race.
        if (draining) {
            Tlog.d("queue: kick ignored, a drain is already running")
            return
        }
        // Set before launching, so a second kick before the job starts does not launch another
        // drain.
        draining = true
        drainJob = scope.launch(lane) { drain() }
    }

    /** Wait for the current drain to finish. */
    internal suspend fun awaitDrain() { drainJob?.join() }

    /**
     * Only READY carries a photo id. DEFERRED and DROPPED mean the op has already been moved or
     * removed.
     */
    private enum class Resolution { READY, DEFERRED, DROPPED }
    private class Resolved(val resolution: Resolution, val photoId: String? = null)

    /**
     * Resolve the server photo id a follow-up op acts on, or explain why now
     * is not the time.
     *
     * Two cases besides success:
     *  - the upload that creates the photo is still in line ahead of us, so we
     *    push ourselves behind it and run after it lands;
     *  - the upload is gone and always will be, so the op is dropped at once
     *    instead of spinning on a reference nothing will ever fill.
     */
    private fun resolvePhotoId(op: PendingOp, label: String): Resolved {
        val uploadId = op.uploadOpId
        if (uploadId == null) {
            removeOp(op.id); persist()
            publish("$label without an upload reference, dropped")
            return Resolved(Resolution.DROPPED)
        }
        val photoId = photoIds[uploadId]
        if (photoId != null) return Resolved(Resolution.READY, photoId)

        /**
         * Upload ops are matched by their own op id, which is the key follow-up ops store in
         * uploadOpId.
         */
        val uploadStillQueued = ops.any { it.kind == OpKind.UPLOAD && it.id == uploadId }
        return if (uploadStillQueued) {
            removeOp(op.id)
            // Goes to the very back, so it lands behind the upload wherever that upload sits.
            ops.add(op) // run after the upload
            persist()
            Resolved(Resolution.DEFERRED)
        } else {
            // the upload is no longer queued, so nothing will ever fill this in
            removeOp(op.id); persist()
            publish("$label lost its photo, dropped")
            Resolved(Resolution.DROPPED)
        }
    }

    private fun removeOp(id: String) {
        val i = ops.indexOfFirst { it.id == id }
        if (i >= 0) ops.removeAt(i)
    }

    private fun bumpAttempts(id: String): Int {
        val i = ops.indexOfFirst { it.id == id }
        // Returns 0 when the op is already gone.
        if (i < 0) return 0
        val next = ops[i].attempts + 1
        ops[i] = ops[i].copy(attempts = next)
        return next
    }

    internal suspend fun drain() {
        Tlog.d("queue: drain starting, ${ops.size} waiting")
        try {
            while (true) {
                // Always the head. An op that execute sets aside is moved, so the next pass sees a
                // different head.
                val op = ops.firstOrNull() ?: break
                val sender = sender
                val sessionId = sessionId
                // A new event's CREATE_EVENT goes before its first session; the rest waits for one.
                if (sender == null || (sessionId == null && op.kind != OpKind.CREATE_EVENT)) {
                    Tlog.d("queue: no sender or session configured, stopping with ${ops.size} waiting")
                    break
                }
                try {
                    // The empty session only reaches CREATE_EVENT, which does not use it.
                    val done = execute(op, sender, sessionId.orEmpty())
                    // No backoff here: execute already removed the op or moved it back.
                    if (!done) continue // set aside or dropped, not sent
                    Tlog.d("queue: sent ${op.kind} ${op.displayName ?: op.id}")
                    removeOp(op.id)
                    // Any success clears the offline and rejected-credential flags.
                    offline = false
                    credentialRejected = false
                    persist()
                    publish()
                } catch (e: Throwable) {
                    // Progress is cleared here because the upload may have thrown mid-send.
                    currentUploadId = null
                    currentProgress = 0.0
                    if (AutoEnrol.isRevokedKey(e)) credentialRejected = true
                    // Group and share ops classify their own refusals; what they throw is worth a retry.
                    if (e is ApiError.Http && e.code in 400..499 && op.kind != OpKind.GROUP && op.kind != OpKind.MANUAL_SHARE) {
                        // server rejected it: non-retriable
                        Tlog.d("queue: DROPPING ${op.kind} ${op.displayName ?: op.id}, server said ${e.code}: ${e.serverMessage}")
                        // Dropped without bumping attempts or backing off.
                        removeOp(op.id)
                        persist()
                        publish("${e.code}: ${e.serverMessage}")
                        continue
                    }
                    // Only ApiError updates offline. Any other throwable leaves the previous
                    // value.
                    if (e is ApiError) offline = e.isConnectivity()
                    val attempts = bumpAttempts(op.id)
                    val message = e.message ?: e.toString()
                    Tlog.d("queue: retry $attempts for ${op.kind} ${op.displayName ?: op.id}: $message")
                    // Example: attempts 6, 3 queued, online gives a rotation. With 1 queued, or
                    // while offline, the op stays at the head.
                    if (shouldRotateHead(attempts, ops.size, offline)) {
                        // Send the failing head to the back so the other
                        // items get their turn first.
                        val stuck = ops.removeAt(ops.indexOfFirst { it.id == op.id })
                        ops.add(stuck)
                        Tlog.d("queue: ${stuck.displayName ?: stuck.id} keeps failing after ${stuck.attempts}, moving it behind the other ${ops.size - 1}")
                        persist()
                        publish("${stuck.displayName ?: "One item"} is not sending. Trying the rest first.")
                        // stuck.attempts equals attempts, since bumpAttempts stored it.
                        sleeper(backoffMillis(stuck.attempts))
                    } else {
                        persist()
                        publish(message)
                        // Example: attempt 1 waits 2s, attempt 4 waits 16s, and attempt 5 and
                        // beyond wait 30s.
                        sleeper(backoffMillis(attempts))
                    }
                }
            }
        } finally {
            // MUST always run, or `draining` stays true and the queue never drains again
            draining = false
            currentUploadId = null
            currentProgress = 0.0
            Tlog.d("queue: drain finished, ${ops.size} left")
            // Final publish so observers see draining false.
            publish()
        }
    }

    /** Execute one op. Returns true when it was sent, false when it was set
     *  aside or dropped instead. */
    private suspend fun execute(op: PendingOp, sender: OpSender, sessionId: String): Boolean = when (op.kind) {
        OpKind.CREATE_EVENT -> {
            // Missing fields are sent as empty strings.
            sender.createEvent(op.eventId, op.eventName.orEmpty(), op.clientName.orEmpty(), op.firstDay.orEmpty(), op.lastDay.orEmpty())
            true
        }
        OpKind.UPLOAD -> {
            val file = File(dir, op.fileName.orEmpty())
            // An id recorded before a crash or throw means this upload already succeeded.
            if (photoIds[op.id] != null) {
                // a previous attempt already uploaded it
                runCatching { file.delete() }
                true
            } else {
                val jpeg = runCatching { file.readBytes() }.getOrNull()
                // A missing staged file can never be sent, so the op is dropped and no retry is
                // made.
                if (jpeg == null) {
                    removeOp(op.id); persist()
                    publish("photo file missing, dropped")
                    false
                } else {
                    currentUploadId = op.id; currentProgress = 0.0; publish()
                    val r = sender.uploadPhoto(op.eventId, sessionId, jpeg, op.displayName ?: op.fileName.orEmpty(),
                        { p -> noteProgress(op.id, p) }, op.folderId, op.cameraClockOffset, GroupQueueRules.assignmentOf(op))
                    // Cleared before the id check, so the throw below starts from a clean state.
                    currentUploadId = null; currentProgress = 0.0
                    if (r.photoId.isEmpty()) {
                        // Hard error, so the photo stays in the queue and is retried.
                        throw ApiError.Http(500, "server accepted the photo but returned no id")
                    }
                    // The id is recorded and persisted before the file is deleted. After a crash
                    // in between, the branch above only deletes the file.
                    photoIds[op.id] = r.photoId
                    persist()
                    file.delete()
                    true
                }
            }
        }
        OpKind.SPOT -> {
            val resolved = resolvePhotoId(op, "spot")
            if (resolved.resolution != Resolution.READY) {
                false
            } else {
                val photoId = resolved.photoId!!
                // A missing tap position defaults to the centre, 0.5 by 0.5.
                val destination = op.destination.orEmpty(); val tapX = op.tapX ?: 0.5; val tapY = op.tapY ?: 0.5
                // 409 duplicate means an earlier attempt got through: success
                try {
                    sender.createSpot(photoId, destination, tapX, tapY)
                } catch (e: ApiError.Http) {
                    if (e.code != 409) throw e
                }
                true
            }
        }
        OpKind.DELETE -> {
            val resolved = resolvePhotoId(op, "delete")
            if (resolved.resolution != Resolution.READY) {
                false
            } else {
                val photoId = resolved.photoId!!
                try {
                    sender.deletePhoto(photoId)
                } catch (e: ApiError.Http) {
                    // The delete is counted as sent.
                    if (e.code != 404) throw e // already gone = success
                }
                true
            }
        }
        OpKind.MOVE -> {
            val resolved = resolvePhotoId(op, "move")
            if (resolved.resolution != Resolution.READY) {
                false
            } else {
                try {
                    sender.movePhoto(resolved.photoId!!, op.folderId)
                } catch (e: ApiError.Http) {
                    // The move is counted as sent, so the op leaves the queue.
                    if (e.code != 404) throw e // photo gone, nothing to move
                }
                true
            }
        }
        OpKind.GROUP -> executeGroup(op, sender, sessionId)
        OpKind.MANUAL_SHARE -> executeShare(op, sender)
    }

    // --- groups and manual shares ---

    /** The group records the answers are written to, and who is signed in; the store sets them. */
    var groupStore: GroupStore? = null
    /**
     * Returns null when nobody is signed in, and group enqueues are then refused.
     */
    var groupOwner: () -> GroupOwner? = { null }

    /** Told each group answer the controller acts on (GroupController.onQueueEvent). */
    var onGroupEvent: (GroupQueueEvent) -> Unit = {}

    /** The numbers typed for groups, and the notes the group calls left. */
    val groupLedger = GroupLedger(dir)

    /** The manual shares, as their sheet and banner follow them. */
    val manualShares = ManualShareLedger(File(dir, "manual-shares.json"))

    /**
     * Runs on the IO dispatcher, not the lane, because the ledger keeps its own file.
     */
    suspend fun groupRecipientRows(): List<GroupRecipientRow> = withContext(Dispatchers.IO) { groupLedger.rows() }

    suspend fun groupNotes(): List<GroupNote> = withContext(Dispatchers.IO) { groupLedger.notes() }

    override suspend fun enqueueGroupOpen(eventId: String, groupId: String, token: String, seqNo: Int, openedAt: String, folderId: String?) =
        enqueueGroup(GroupAction.OPEN, eventId, { GroupQueueRules.sameId(it.groupId, groupId) }) {
            copy(groupId = groupId, groupToken = token, groupSeq = seqNo, groupOpenedAt = openedAt, folderId = folderId)
        }

    override suspend fun enqueueGroupClose(eventId: String, groupId: String, closedAt: String, reason: String) =
        enqueueGroup(GroupAction.CLOSE, eventId, { GroupQueueRules.sameId(it.groupId, groupId) && it.groupClosedAt == closedAt }) {
            copy(groupId = groupId, groupClosedAt = closedAt, groupReason = reason)
        }

    override suspend fun enqueueGroupContinue(eventId: String, groupId: String, openedAt: String) =
        enqueueGroup(GroupAction.CONTINUE, eventId, { GroupQueueRules.sameId(it.groupId, groupId) && it.groupOpenedAt == openedAt }) {
            copy(groupId = groupId, groupOpenedAt = openedAt)
        }

    /** The number's row goes into the ledger first; a ledger full of unanswered rows refuses it. */
    override suspend fun enqueueGroupRecipient(eventId: String, groupId: String, destination: String, requestId: String): GroupEnqueueResult {
        // Refused before any ledger row is written.
        val me = groupOwner() ?: return GroupEnqueueResult.Refused(GroupWords.NOBODY_SIGNED_IN)
        val row = GroupRecipientRow(requestId, groupId, eventId, destination, System.currentTimeMillis(), me.account, me.workspaceId)
        // The ledger row is written before the op is queued. If the op is already queued, the same
        // row id is reported as AlreadyQueued.
        if (!withContext(Dispatchers.IO) { groupLedger.begin(row) }) return GroupEnqueueResult.Refused(GroupWords.TOO_MANY_WAITING)
        return enqueueGroup(GroupAction.RECIPIENT, eventId, { it.id == requestId }) {
            copy(id = requestId, groupId = groupId, destination = destination)
        }
    }

    override suspend fun enqueueGroupSplit(
        eventId: String, sourceGroupId: String, newGroupId: String, newToken: String, newSeqNo: Int,
        localOpIds: List<String>, serverPhotoIds: List<String>,
    ) = enqueueGroup(GroupAction.SPLIT, eventId, { GroupQueueRules.sameId(it.groupNewId, newGroupId) }) {
        copy(groupId = sourceGroupId, groupNewId = newGroupId, groupToken = newToken, groupSeq = newSeqNo,
            groupPhotoOpIds = localOpIds, groupPhotoDirectIds = serverPhotoIds)
    }

    override suspend fun enqueueGroupMove(
        eventId: String, localOpIds: List<String>, serverPhotoIds: List<String>, targetGroupId: String?, from: List<GroupFrom>?,
    ) = enqueueGroup(GroupAction.MOVE, eventId) {
        copy(groupTargetId = targetGroupId, groupPhotoOpIds = localOpIds, groupPhotoDirectIds = serverPhotoIds,
            groupFrom = from?.map { it.toJson().toString() })
    }

    /** Queues one group op for the signed-in owner, behind every group op before it; one already
     *  waiting for the [same] change is not queued twice. */
    private suspend fun enqueueGroup(
        action: GroupAction, eventId: String, same: (PendingOp) -> Boolean = { false }, fill: PendingOp.() -> PendingOp,
    ): GroupEnqueueResult = withContext(lane) {
        val me = groupOwner() ?: return@withContext GroupEnqueueResult.Refused(GroupWords.NOBODY_SIGNED_IN)
        // Duplicates are matched on both action and the same predicate.
        ops.firstOrNull { it.kind == OpKind.GROUP && it.groupAction == action.wire && same(it) }
            ?.let { return@withContext GroupEnqueueResult.AlreadyQueued(it.id) }
        // groupOrder is one past the largest order held by any op. Example: existing 3.0 gives
        // 4.0, and no orders at all gives 1.0.
        val op = PendingOp(
            id = java.util.UUID.randomUUID().toString(), kind = OpKind.GROUP, eventId = eventId,
            account = me.account, workspaceId = me.workspaceId, groupAction = action.wire,
            groupOrder = (ops.mapNotNull { it.groupOrder }.maxOrNull() ?: 0.0) + 1,
        ).fill()
        ops.add(op)
        persist()
        publish()
        kick()
        GroupEnqueueResult.Queued(listOf(op.id))
    }

    /** What is still owed for [owner]'s event: group ops, the photos they name, uploads. */
    suspend fun groupWork(owner: GroupOwner): GroupQueueWork = withContext(lane) {
        val group = ops.filter { it.kind == OpKind.GROUP && it.eventId == owner.eventId }
        // The middle value is the set of local upload ids named by those group ops.
        GroupQueueWork(group.size, group.flatMap { it.groupPhotoOpIds.orEmpty() }.toSet(),
            ops.count { it.kind == OpKind.UPLOAD && it.eventId == owner.eventId })
    }

    /** Gives a still-queued upload the group [assignment] (null: none). False while it is being
     *  sent, so the caller tries again once it landed. */
    suspend fun restampUpload(opId: String, assignment: GroupAssignment?): Boolean = withContext(lane) {
        // Refused while this upload is in flight, because the send has already read the old
        // assignment.
        if (currentUploadId == opId) return@withContext false
        val i = ops.indexOfFirst { it.kind == OpKind.UPLOAD && it.id == opId }
        // An op that is not found, because it was already sent or dropped, still returns true.
        if (i >= 0) {
            ops[i] = ops[i].copy(groupId = assignment?.groupId, groupToken = assignment?.token,
                groupSeq = assignment?.seq, groupOpenedAt = assignment?.openedAt)
            persist()
        }
        true
    }

    /**
     * Always returns false, so callers can return it directly as "not sent".
     */
    private fun setBehind(op: PendingOp): Boolean {
        removeOp(op.id)
        ops.add(op)
        persist()
        return false
    }

    /** Sends the group op at the head, once what it waits for has gone; moves and splits send
     *  the server ids of their photos, in calls of at most 500. */
    private suspend fun executeGroup(op: PendingOp, sender: OpSender, sessionId: String): Boolean {
        // Goes behind the queue while an open, an earlier group op or a photo op it depends on is
        // still queued.
        if (GroupQueueRules.awaitsGroupOpen(op, ops) || GroupQueueRules.awaitsEarlierGroupOp(op, ops) ||
            GroupQueueRules.awaitsEarlierPhotoOp(op, ops)
        ) return setBehind(op)
        // An unknown wire action gives null, and the op is dropped below.
        val action = GroupAction.fromWire(op.groupAction)
        val id = op.groupId.orEmpty()
        val single = when (action) {
            GroupAction.OPEN -> GroupWire.open(id, op.eventId, sessionId, op.folderId, op.groupSeq ?: 0,
                op.groupToken.orEmpty(), op.groupOpenedAt.orEmpty())
            // A missing reason is sent as "ended".
            GroupAction.CLOSE -> GroupWire.close(id, op.groupClosedAt.orEmpty(), op.groupReason ?: "ended")
            GroupAction.CONTINUE -> GroupWire.continueGroup(id, op.groupOpenedAt.orEmpty())
            GroupAction.RECIPIENT -> GroupWire.recipient(id, op.id, op.destination.orEmpty())
            GroupAction.MOVE, GroupAction.SPLIT -> null
            null -> {
                removeOp(op.id); persist()
                publish(GroupWords.MALFORMED)
                return false
            }
        }
        if (single != null) {
            answerGroup(op, sendGroup(sender, single))
            return true
        }
        // Local ids of uploads still queued, which can still land.
        val waiting = ops.filter { it.kind == OpKind.UPLOAD }.map { it.id }.toSet()
        // Partial keeps only unresolved op ids for later. Direct ids are cleared because they go
        // out now.
        val (ids, lost, rest) = when (val r = GroupQueueRules.resolve(op.groupPhotoOpIds.orEmpty(), op.groupPhotoDirectIds.orEmpty(), photoIds, waiting)) {
            GroupQueueRules.Resolution.Deferred -> return setBehind(op)
            is GroupQueueRules.Resolution.Ready -> Triple(r.ids, r.lost, null)
            is GroupQueueRules.Resolution.Partial -> Triple(r.ids, r.lost, op.copy(groupPhotoOpIds = r.remainder, groupPhotoDirectIds = emptyList()))
        }
        // The loss is noted before sending, with different text when nothing at all is left to
        // send.
        if (lost > 0) noteGroup(op, if (ids.isEmpty()) GroupWords.nothingLeft(action) else GroupWords.photosNeverUploaded(lost, action), false)
        for (chunk in GroupQueueRules.chunk(emptyList(), ids)) {
            val request = if (action == GroupAction.MOVE) GroupWire.move(op.eventId, chunk.server, op.groupTargetId)
            else GroupWire.split(id, chunk.server, op.groupNewId.orEmpty(), op.groupToken.orEmpty(), op.groupSeq ?: 0, sessionId)
            // Each chunk's answer is recorded separately, so one op can produce several outcomes.
            answerGroup(op, sendGroup(sender, request))
        }
        if (rest == null) return true
        // The op is replaced by its remainder, then setBehind moves that to the back under the
        // same id.
        ops[ops.indexOfFirst { it.id == op.id }] = rest
        return setBehind(rest)
    }

    private suspend fun sendGroup(sender: OpSender, request: GroupRequest): GroupOutcome {
        val reply = sender.sendGroup(request)
        return GroupWire.answer(request.action, reply.code, reply.body, request.expectedId, reply.retryAfterMs)
    }

    /** A note for the op's group (a move's: its target), kept with the op's sign-in. */
    private fun noteGroup(op: PendingOp, text: String, refused: Boolean) {
        // A move's note goes to its target and a split's to the new group.
        val groupId = when (op.groupAction) {
            GroupAction.MOVE.wire -> op.groupTargetId
            GroupAction.SPLIT.wire -> op.groupNewId
            else -> op.groupId
        }
        groupLedger.note(GroupNote(java.util.UUID.randomUUID().toString(), op.groupAction.orEmpty(), groupId, op.eventId,
            text, System.currentTimeMillis(), op.account, op.workspaceId, refused))
    }

    /** Writes what the server answered into the group records and the ledger, and tells the controller. */
    private fun answerGroup(op: PendingOp, outcome: GroupOutcome) {
        val owner = GroupOwner.of(op.account.orEmpty(), op.workspaceId, op.eventId)
        val id = op.groupId.orEmpty()
        // Built up front so the ledger can record it when the recipient row is no longer there.
        val lostRow = GroupNote(java.util.UUID.randomUUID().toString(), op.groupAction.orEmpty(), op.groupId, op.eventId,
            GroupWords.RECIPIENT_ROW_LOST, System.currentTimeMillis(), op.account, op.workspaceId)
        // A record pruned or set aside meanwhile has nothing left to mark.
        runCatching {
            when (outcome) {
                is GroupOutcome.Opened -> groupStore?.markOpenConfirmed(owner, id, outcome.code)
                is GroupOutcome.Split -> groupStore?.markOpenConfirmed(owner, op.groupNewId.orEmpty(), outcome.code)
                is GroupOutcome.Closed -> groupStore?.markCloseSent(owner, id, op.groupClosedAt)
                is GroupOutcome.Continued -> groupStore?.markContinueSent(owner, id, op.groupOpenedAt.orEmpty())
                is GroupOutcome.Recipient -> groupLedger.accepted(op.id, outcome.id, lostRow)
                is GroupOutcome.MovedSkipping -> noteGroup(op, GroupWords.skippedNotYours(outcome.skipped), false)
                is GroupOutcome.Refused -> when (op.groupAction) {
                    GroupAction.RECIPIENT.wire -> groupLedger.refused(op.id, outcome.text, lostRow.copy(text = outcome.text, refused = true))
                    else -> {
                        noteGroup(op, outcome.text, true)
                        if (op.groupAction == GroupAction.OPEN.wire) groupStore?.markOpenRefused(owner, id)
                    }
                }
                else -> Unit
            }
        }
        // Sent after the store and ledger updates, including when those updates failed.
        val event = when (outcome) {
            is GroupOutcome.Opened -> GroupQueueEvent.OpenConfirmed(id, outcome.code)
            is GroupOutcome.Split -> GroupQueueEvent.OpenConfirmed(op.groupNewId.orEmpty(), outcome.code)
            is GroupOutcome.Closed -> GroupQueueEvent.CloseSent(id)
            is GroupOutcome.MovedSkipping -> GroupQueueEvent.MovedSkippingOthers(outcome.skipped)
            is GroupOutcome.Refused -> if (op.groupAction == GroupAction.MOVE.wire || op.groupAction == GroupAction.SPLIT.wire) {
                // groupFrom is stored as JSON strings and parsed back here.
                GroupQueueEvent.MoveRefused(op.groupTargetId ?: op.groupNewId, op.groupFrom.orEmpty().map { GroupFrom.fromJson(JSONObject(it)) }, outcome.text)
            } else null
            else -> null
        }
        event?.let(onGroupEvent)
    }

    /** Queues a manual share of [uploadOpIds] (by their uploads) and [serverPhotoIds] to [destination]
     *  under ledger row [requestId], folded into a still-queued share to the same person where the
     *  rules allow, and put right behind its own uploads. */
    suspend fun enqueueManualShare(
        eventId: String, destination: String, uploadOpIds: List<String>, serverPhotoIds: List<String>,
        account: String, workspaceId: String?, requestId: String,
    ): ManualShareOutcome = withContext(lane) {
        // An account that normalizes to empty counts as nobody signed in.
        if (DeviceKeyring.normalize(account).isEmpty()) return@withContext ManualShareOutcome.Refused(ManualShareWords.NOBODY_SIGNED_IN)
        val at = System.currentTimeMillis()
        // mergeTarget gives the index of a share to fold into, or a negative value for none.
        val into = ManualShareQueueRules.mergeTarget(ops, eventId, destination, account, workspaceId, uploadOpIds, serverPhotoIds, at, photoIds)
        val op = if (into >= 0) {
            // Union of old and new ids, written back at the same index.
            ops[into].let { it.copy(shareUploadOpIds = ManualShareQueueRules.union(it.shareUploadOpIds.orEmpty(), uploadOpIds),
                shareDirectPhotoIds = ManualShareQueueRules.union(it.shareDirectPhotoIds.orEmpty(), serverPhotoIds)) }
                .also { ops[into] = it }
        } else {
            PendingOp(id = requestId, kind = OpKind.MANUAL_SHARE, eventId = eventId, destination = destination,
                account = account, workspaceId = workspaceId, shareQueuedAtMillis = at,
                shareUploadOpIds = uploadOpIds, shareDirectPhotoIds = serverPhotoIds).also { ops.add(it) }
        }
        // placeShare can reorder the whole list, so ops is replaced rather than edited.
        ops = ManualShareQueueRules.placeShare(ops, op.id, op.shareUploadOpIds.orEmpty()).toMutableList()
        // A row is begun under requestId even when the share is merged. merged() then links it to
        // the existing op.
        manualShares.begin(ManualShareRecord(requestId, eventId, destination, account, workspaceId, at, uploadOpIds.size + serverPhotoIds.size))
        if (into >= 0) manualShares.merged(requestId, op.shareUploadOpIds.orEmpty().size + op.shareDirectPhotoIds.orEmpty().size, op.id)
        persist()
        publish()
        kick()
        ManualShareOutcome.Accepted(op.id, null)
    }

    /** How many photos of each queued share still upload, or are held for another sign-in. */
    suspend fun shareWaitingCounts(): Map<String, ManualShareQueueRules.Waiting> = withContext(lane) {
        ops.filter { it.kind == OpKind.MANUAL_SHARE }
            .associate { it.id to ManualShareQueueRules.waiting(it, photoIds, ops, it.account, it.workspaceId) }
    }

    /** Sends the share at the head once its uploads have landed; a photo that never will refuses it. */
    private suspend fun executeShare(op: PendingOp, sender: OpSender): Boolean {
        val refs = op.shareUploadOpIds.orEmpty()
        // Waits while a referenced upload is still queued and has no id yet.
        if (refs.any { ref -> photoIds[ref] == null && ops.any { it.kind == OpKind.UPLOAD && it.id == ref } }) {
            ops = ManualShareQueueRules.reinsertAfterUploads(ops, op.id, refs).toMutableList()
            persist()
            return false
        }
        // A reference with neither an id nor a queued upload will never land, so the share is
        // refused.
        val outcome = if (refs.any { photoIds[it] == null }) {
            ManualShareOutcome.Refused(ManualShareWords.PHOTO_NEVER_UPLOADED)
        } else {
            // Marked as started and persisted before the network call.
            ops[ops.indexOfFirst { it.id == op.id }] = op.copy(shareSendStarted = true)
            persist()
            // Every ref has an id here because of the check above. Local refs come first, then
            // direct ids.
            sender.sendShare(op.eventId, op.id, op.destination.orEmpty(), refs.map { photoIds.getValue(it) } + op.shareDirectPhotoIds.orEmpty())
        }
        // Covers the op's own record and any requests merged into it.
        for (r in manualShares.records.value.filter { it.id == op.id || op.id in it.aliases }) when (outcome) {
            is ManualShareOutcome.Accepted -> manualShares.confirmed(r.id, outcome.id, outcome.status)
            is ManualShareOutcome.Refused -> manualShares.refused(r.id, outcome.text)
            ManualShareOutcome.Retry -> Unit
        }
        // Retry throws so drain backs off. IOException is not an ApiError, so the op is never
        // dropped here and offline is left unchanged.
        if (outcome == ManualShareOutcome.Retry) throw IOException("share not sent yet, will retry")
        return true
    }

    private fun noteProgress(opId: String, fraction: Double) {
        // The callback may come from any thread, so the update goes back onto the lane.
        scope.launch(lane) {
            // Late progress for an upload that already finished is ignored.
            if (currentUploadId != opId) return@launch
            currentProgress = fraction
            publish()
        }
    }

    private fun buildSnapshot(error: String? = null): QueueSnapshot {
        fun labelOf(op: PendingOp): String = when (op.kind) {
            OpKind.CREATE_EVENT -> op.eventName ?: "event"
            OpKind.UPLOAD -> op.displayName ?: "photo"
            OpKind.SPOT -> op.destination ?: "spot"
            OpKind.DELETE -> "delete a photo"
            OpKind.MOVE -> "move a photo"
            OpKind.GROUP -> "group"
            OpKind.MANUAL_SHARE -> op.destination ?: "share"
        }

        val head = ops.firstOrNull()
        return QueueSnapshot(
            pending = ops.size,
            uploads = ops.count { it.kind == OpKind.UPLOAD },
            spots = ops.count { it.kind == OpKind.SPOT },
            deletes = ops.count { it.kind == OpKind.DELETE },
            headAttempts = head?.attempts ?: 0,
            currentLabel = head?.let { labelOf(it) },
            draining = draining,
            offline = offline,
            credentialRejected = credentialRejected,
            pendingUploadIds = ops.filter { it.kind == OpKind.UPLOAD }.map { it.id }.toSet(),
            confirmedUploadIds = photoIds.keys.toSet(),
            serverPhotoIds = photoIds.toMap(),
            currentUploadId = currentUploadId,
            currentProgress = currentProgress,
            uploadsByEvent = ops.filter { it.kind == OpKind.UPLOAD }.groupingBy { it.eventId }.eachCount(),
            items = ops.take(QUEUE_VIEW_LIMIT).map {
                // Only the first QUEUE_VIEW_LIMIT ops are listed, while the counts above cover all
                // of them.
                QueueItemView(id = it.id, kind = it.kind, label = labelOf(it), attempts = it.attempts)
            },
            lastError = error,
        )
    }

    internal fun publish(error: String? = null) {
        onChange?.invoke(buildSnapshot(error))
    }

    companion object {
        const val QUEUE_VIEW_LIMIT = 50

        // Past this many failures the head gets sent to the back.
        const val ROTATE_AFTER_ATTEMPTS = 6

        /**
         * Should this failure take the item to the back?
         *
         * Never while offline: then the whole queue backs off together.
         */
        fun shouldRotateHead(attempts: Int, queued: Int, offline: Boolean): Boolean =
            !offline && queued > 1 && attempts >= ROTATE_AFTER_ATTEMPTS

        /**
         * May [op] go out under the sign-in [account] and [workspaceId]? An op
         * queued under another sign-in is held for it; one queued without a sign-in goes under any.
         */
        fun sendable(op: PendingOp, account: String, workspaceId: String?): Boolean =
            (op.account == null || DeviceKeyring.normalize(op.account) == DeviceKeyring.normalize(account)) &&
                (op.workspaceId == null ||
                    DeviceKeyring.normalizeWorkspace(op.workspaceId) == DeviceKeyring.normalizeWorkspace(workspaceId))

        // Exponential backoff, capped at 30s, between retries of the current head.
        fun backoffMillis(attempts: Int): Long =
            (minOf(30.0, 2.0.pow(minOf(attempts, 5))) * 1000).toLong()

        // Banner text for the current queue state.
        fun headline(pending: Int, offline: Boolean, headAttempts: Int): String {
            val noun = if (pending == 1) "photo" else "items"
            return when {
                offline -> "$pending $noun waiting, no connection"
                headAttempts > 0 -> "$pending $noun waiting, retrying"
                else -> "$pending queued for sync"
            }
        }
    }
}

/**
 * Treats a missing key and a JSON null alike as null.
 */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

/** Writes [bytes] to [file] and checks the whole length reached the disk; false if it did not. */
internal fun writeVerified(file: File, bytes: ByteArray): Boolean = try {
    FileOutputStream(file).use { out ->
        out.write(bytes)
        // Synced to disk before the length check.
        out.fd.sync()
    }
    // The write counts only if the file length matches exactly.
    file.length() == bytes.size.toLong()
} catch (e: IOException) {
    Tlog.w("could not write ${file.name}", e)
    false
}

/** Replaces [file] with [text] through a staged copy, so a crash leaves the old or the new file whole. */
internal fun writeAtomicText(file: File, text: String): Boolean {
    // Staged in the same directory, so the move stays on one filesystem.
    val staged = File(file.parentFile, "${file.name}.tmp")
    return try {
        staged.writeText(text)
        try {
            Files.move(staged.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // Fallback when an atomic move is not supported. The replace is then not atomic.
            Files.move(staged.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        true
    } catch (e: IOException) {
        Tlog.w("could not write ${file.name}", e)
        false
    } finally {
        // After a successful move the staged file is gone, and the delete does nothing.
        staged.delete()
    }
}
