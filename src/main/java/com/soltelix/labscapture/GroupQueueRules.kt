package com.soltelix.labscapture

/** Queue policy for deferred group finishing, photo batching and splits. */
object GroupQueueRules {

    /**
     * Null on either side never matches, not even two nulls.
     */
    fun sameId(a: String?, b: String?): Boolean =
        a != null && b != null && a.equals(b, ignoreCase = true)

    /** Photos per photo endpoint request. */
    const val MAX_PHOTOS_PER_CALL = 500

    /**
     * One endpoint call: local and server lists together hold at most the limit.
     */
    data class Chunk(val local: List<String>, val server: List<String>)

    sealed class Resolution {
        data class Ready(val ids: List<String>, val lost: Int) : Resolution()
        /**
         * Ids can be sent now; remainder holds the local ids still waiting for an upload.
         */
        data class Partial(val ids: List<String>, val lost: Int, val remainder: List<String>) : Resolution()
        object Deferred : Resolution()
    }

    private fun action(op: PendingOp): GroupAction? =
        if (op.kind == OpKind.GROUP) GroupAction.fromWire(op.groupAction) else null

    /**
     * Empty strings and values with CR or LF count as absent.
     */
    private fun usable(s: String?): String? =
        s?.takeIf { it.isNotEmpty() && !it.hasLineBreak() }

    /** The assignment an op was stamped with, or null. Every part must be usable. */
    fun assignmentOf(op: PendingOp): GroupAssignment? {
        val id = usable(op.groupId) ?: return null
        val token = usable(op.groupToken) ?: return null
        // The sequence number only has to be present; its value is not checked.
        val seq = op.groupSeq ?: return null
        val at = usable(op.groupOpenedAt) ?: return null
        return GroupAssignment(id, token, seq, at)
    }

    /** A value carrying CR or LF must not reach the request line. */
    private fun String.hasLineBreak() = any { it == '\r' || it == '\n' }

    /** Wire fields for a stamped group, or null if any part is missing or unsound. */
    fun wireFields(g: GroupAssignment): List<Pair<String, String>>? {
        // Only a complete assignment with a well-formed token is sent.
        if (g.groupId.isEmpty() || g.openedAt.isEmpty() || !GroupToken.isWellFormed(g.token)) return null
        // CR/LF in a value could split the request, so such values are not sent.
        if (g.groupId.hasLineBreak() || g.openedAt.hasLineBreak()) return null
        return listOf(
            "group_id" to g.groupId,
            "group_token" to g.token,
            "group_seq" to g.seq.toString(),
            "group_opened_at" to g.openedAt,
        )
    }

    /** The outer group ids `op` cannot finish until they are opened. */
    fun groupsAwaited(op: PendingOp): List<String> = when (action(op) ?: return emptyList()) {
        GroupAction.OPEN -> emptyList()
        GroupAction.CONTINUE, GroupAction.CLOSE, GroupAction.RECIPIENT, GroupAction.SPLIT ->
            listOfNotNull(op.groupId)
        // A move waits for its target group instead.
        GroupAction.MOVE -> listOfNotNull(op.groupTargetId)
    }

    /** True while a pending OPEN (or a split opening a child) still has to run for any group this op names. */
    fun awaitsGroupOpen(op: PendingOp, ops: List<PendingOp>): Boolean {
        val needed = groupsAwaited(op)
        // OPEN, and any op without a group action, never waits.
        if (needed.isEmpty()) return false
        // The op itself is skipped, so a split naming its own new group does not wait on itself.
        return ops.any { other ->
            if (other.id == op.id) return@any false
            when (action(other)) {
                GroupAction.OPEN -> needed.any { sameId(it, other.groupId) }
                // A split opens its new group, so it counts as an open for that id.
                GroupAction.SPLIT -> needed.any { sameId(it, other.groupNewId) }
                else -> false
            }
        }
    }

    /**
     * True while an OPEN, CLOSE or CONTINUE still has to run for the SAME group
     * and was ordered earlier than this CLOSE or CONTINUE.
     */
    fun awaitsEarlierGroupOp(op: PendingOp, ops: List<PendingOp>): Boolean {
        val a = action(op) ?: return false
        if (a != GroupAction.CLOSE && a != GroupAction.CONTINUE) return false
        val g = op.groupId ?: return false
        // A missing order counts as earliest. An unordered op is therefore never held here, while
        // an unordered peer blocks every ordered op of the same group.
        val mine = op.groupOrder ?: Double.NEGATIVE_INFINITY
        return ops.any { other ->
            other.id != op.id && sameId(other.groupId, g) && when (action(other)) {
                // Only work ordered strictly before this op blocks it.
                GroupAction.OPEN, GroupAction.CLOSE, GroupAction.CONTINUE ->
                    (other.groupOrder ?: Double.NEGATIVE_INFINITY) < mine
                else -> false
            }
        }
    }

    /**
     * True while an earlier move or split still has to read the photos this op
     * carries.
     *
     * Only move and split are held.
     */
    fun awaitsEarlierPhotoOp(op: PendingOp, ops: List<PendingOp>): Boolean {
        val a = action(op) ?: return false
        if (a != GroupAction.MOVE && a != GroupAction.SPLIT) return false
        // Photo op ids are compared case-insensitively by lowercasing both sides.
        val mine = (op.groupPhotoOpIds ?: emptyList()).map { it.lowercase() }.toSet()
        if (mine.isEmpty()) return false
        // Same rule as for group ops: a missing order sorts before every ordered op.
        val myOrder = op.groupOrder ?: Double.NEGATIVE_INFINITY
        return ops.any { other ->
            if (other.id == op.id) return@any false
            val act = action(other)
            val photoGroup = act == GroupAction.MOVE || act == GroupAction.SPLIT
            photoGroup && (other.groupOrder ?: Double.NEGATIVE_INFINITY) < myOrder &&
                (other.groupPhotoOpIds ?: emptyList()).any { it.lowercase() in mine }
        }
    }

    /** True when a pending split into [groupId] names [opId] among its photos. */
    fun restampForbidden(opId: String, groupId: String?, ops: List<PendingOp>): Boolean {
        // Ops without a group can always be restamped.
        if (groupId.isNullOrEmpty()) return false
        return ops.any { op ->
            op.kind == OpKind.GROUP && op.groupAction == GroupAction.SPLIT.wire &&
                sameId(op.groupNewId, groupId) &&
                (op.groupPhotoOpIds ?: emptyList()).contains(opId)
        }
    }

    /**
     * Which pending splits into this upload's group hold it. Empty means it may go.
     *
     * A split can send once it has direct photo ids, resolved ids, or at least
     * one captured op id resolved through [photoIds]. Splits listed in
     * [expired] are ignored.
     */
    fun splitsHolding(
        upload: PendingOp,
        ops: List<PendingOp>,
        photoIds: Map<String, String>,
        expired: Set<String> = emptySet(),
    ): List<String> {
        if (upload.kind != OpKind.UPLOAD) return emptyList()
        // Uploads without a group id are never held by a split.
        val g = upload.groupId?.takeIf { it.isNotEmpty() } ?: return emptyList()
        fun isPending(op: PendingOp) = op.kind == OpKind.GROUP &&
            op.groupAction == GroupAction.SPLIT.wire && sameId(op.groupNewId, g) &&
            op.id !in expired
        return ops.filter(::isPending)
            .filter { split ->
                val named = split.groupPhotoOpIds ?: emptyList()
                val direct = split.groupPhotoDirectIds
                val resolved = split.groupResolvedIds
                // A split with no direct, resolved or mapped ids has nothing to send yet.
                val canSend = when {
                    !direct.isNullOrEmpty() -> true
                    !resolved.isNullOrEmpty() -> true
                    else -> named.any { !photoIds[it].isNullOrEmpty() }
                }
                // A split that cannot send yet but already names this upload does not hold it
                !(!canSend && named.contains(upload.id))
            }
            .map { it.id }
    }

    /** Whether any split holds this upload. */
    fun uploadHeldBySplit(
        upload: PendingOp,
        ops: List<PendingOp>,
        photoIds: Map<String, String>,
        expired: Set<String> = emptySet(),
    ): Boolean = splitsHolding(upload, ops, photoIds, expired).isNotEmpty()

    /**
     * Split drained photo references into chunks that fit one endpoint call.
     * A call carries at most [limit] photos. Local ids fill a chunk before
     * server ids do.
     */
    fun chunk(localIds: List<String>, serverIds: List<String>, limit: Int = MAX_PHOTOS_PER_CALL): List<Chunk> {
        val out = mutableListOf<Chunk>()
        var local = localIds
        var server = serverIds
        // Each pass moves at least one id only when limit is positive; with zero nothing drains
        // and the loop never ends. Empty inputs give an empty list. With 600 local, 300 server and
        // limit 500 the chunks are 500 local with 0 server, then 100 local with 300 server.
        while (local.isNotEmpty() || server.isNotEmpty()) {
            val l = local.take(limit)
            local = local.drop(l.size)
            // Top the chunk up from server-side ids when local ids ran out
            val s = server.take(limit - l.size)
            server = server.drop(s.size)
            out.add(Chunk(local = l, server = s))
        }
        return out
    }

    /**
     * Resolve one group's queued references into server ids.
     *
     *  - a local id that resolves through [photoIds] is sent, once
     *  - a local id in [waiting] that is not resolved yet is left for the next run
     *  - any other unresolved local id is skipped and counted as lost
     *  - return [Resolution.Deferred] only when something is still waiting and
     *    NOTHING can be sent yet
     *
     * [waiting] is the set of local ids with an upload still pending or in
     * flight.
     */
    fun resolve(
        localIds: List<String>,
        serverIds: List<String>,
        photoIds: Map<String, String>,
        waiting: Set<String>,
    ): Resolution {
        val ready = ArrayList<String>()
        val seen = HashSet<String>()
        val remainder = ArrayList<String>()
        var lost = 0

        for (ref in localIds) {
            val id = photoIds[ref]
            when {
                // Several local refs resolving to one server id yield one entry; duplicate
                // unresolved refs are each counted or kept.
                !id.isNullOrEmpty() -> if (seen.add(id)) ready.add(id)
                ref in waiting -> remainder.add(ref)
                else -> lost++   // neither resolved nor waiting
            }
        }
        // Server ids share the seen set with resolved local ids, so an id reached both ways is
        // sent once.
        for (id in serverIds) if (id.isNotEmpty() && seen.add(id)) ready.add(id)

        // With nothing waiting this is Ready even when ids is empty and everything was lost.
        if (remainder.isEmpty()) return Resolution.Ready(ready, lost)
        // Something can land now: send it and keep the op for the rest
        if (ready.isNotEmpty()) return Resolution.Partial(ready, lost, remainder)
        // Nothing landable and something coming: hold the whole op
        return Resolution.Deferred
    }
}
