package com.soltelix.labscapture

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray

class GroupStore(private val dir: File) {

    // The lock is shared by every store instance over one directory, so
    // separate instances cannot interleave their writes.
    private val lock = lockFor(dir)

    private var records = listOf<GroupRecord>()
    // Non-null when the file might hold records but could not be read, or
    // would not decode and could not be moved aside. In that state nothing
    // mutates and nothing is written.
    private var blockedReason: String? = null
    // Non-null once a file that would not decode was moved aside; reported to
    // callers so the loss is not silent.
    private var corrupt: String? = null

    init {
        dir.mkdirs()
        lock.withLock { loadLocked() }
    }
    private val file get() = File(dir, "groups.json")

    /** Non-null once the record file has been found undecodable and moved
     *  aside: the groups it held are gone. */
    val corruptReport: String? get() = locked { corrupt }

    /** True while the file cannot be read: every change is then refused. */
    val isBlocked: Boolean get() = locked { blockedReason != null }

    /** Every group for one owner, oldest first. */
    fun load(owner: GroupOwner): List<GroupRecord> = locked {
        loadLocked()
        records.filter { owner.owns(it) }
    }

    fun openGroup(owner: GroupOwner): GroupRecord? =
        load(owner).lastOrNull { it.isOpen }

    /** Start a fresh group. Refuses when one is already open, so a double tap
     *  or two surfaces racing cannot create two open windows. */
    fun open(owner: GroupOwner, atMillis: Long, lastShotAtMillis: Long? = null, tempPrefix: String? = null): GroupRecord {
        // Refused before taking the lock, so nothing is written.
        if (owner.account.isEmpty()) throw GroupStoreError.NoOwner()
        return mutate { recs ->
            if (recs.any { owner.owns(it) && it.isOpen }) throw GroupStoreError.AlreadyOpen()
            val record = appendNew(recs, owner, atMillis, tempPrefix)
            (if (lastShotAtMillis != null) record.copy(lastShotAtMillis = lastShotAtMillis) else record)
                .also { recs += it }
        }
    }

    /** Close the open group and start a new one in the same transaction — the
     *  race-free path for "start another group now". */
    fun supersede(owner: GroupOwner, closingId: String, atMillis: Long, tempPrefix: String? = null): GroupRecord {
        if (owner.account.isEmpty()) throw GroupStoreError.NoOwner()
        return mutate { recs ->
            val index = recs.indexOfFirst { it.id == closingId && owner.owns(it) }
            if (index < 0) throw GroupStoreError.NotFound()
            // With no open window, nothing is closed and a new group is still opened.
            val open = recs[index].windows.indexOfLast { it.closedAtMillis == null }
            if (open >= 0) {
                val windows = recs[index].windows.toMutableList()
                windows[open] = windows[open].copy(
                    // Clamped never to end before the window began.
                    closedAtMillis = maxOf(atMillis, windows[open].openedAtMillis),
                    reason = "superseded",
                )
                // The closed window's boundary is now fixed, so its close must
                // be reported.
                recs[index] = recs[index].copy(windows = windows, closeSent = false)
            }
            // Checked after the close, so the group being closed no longer counts. If another
            // group is still open, the throw discards the close too, because mutate writes only
            // after change returns.
            if (recs.any { owner.owns(it) && it.isOpen }) throw GroupStoreError.AlreadyOpen()
            appendNew(recs, owner, atMillis, tempPrefix).also { recs += it }
        }
    }

    private fun appendNew(recs: List<GroupRecord>, owner: GroupOwner, atMillis: Long, tempPrefix: String?): GroupRecord {
        // The next number is one past the highest seqNo for this event across every owner's
        // records: seqNos 1, 2 and 5 give 6, and none gives 1.
        val seq = (recs.filter { it.eventId == owner.eventId }.maxOfOrNull { it.seqNo } ?: 0) + 1
        return GroupRecord(
            id = UUID.randomUUID().toString().lowercase(),
            token = GroupToken.mint(),
            seqNo = seq,
            eventId = owner.eventId,
            account = owner.account,
            workspaceId = owner.workspaceId,
            windows = listOf(GroupWindow(openedAtMillis = atMillis)),
            tempPrefix = tempPrefix,
        )
    }

    /** Close the open window with [reason]. */
    fun close(owner: GroupOwner, id: String, atMillis: Long, reason: String?): GroupRecord =
        update(owner, id) { r ->
            val open = r.windows.indexOfLast { it.closedAtMillis == null }
            if (open < 0) throw GroupStoreError.NotOpen()
            val windows = r.windows.toMutableList()
            windows[open] = windows[open].copy(
                closedAtMillis = maxOf(atMillis, windows[open].openedAtMillis),
                reason = reason,
            )
            r.copy(windows = windows, closeSent = false)
        }

    /** Append a new open window to a closed group. Never reuses the id or
     *  token, never reopens a closed window. The baselines are replaced only
     *  when both are given; [idleFromMillis] only moves the last-shot mark
     *  forward. */
    fun continueGroup(
        owner: GroupOwner,
        id: String,
        atMillis: Long,
        idleFromMillis: Long? = null,
        baselineTotal: Int? = null,
        baselineLocal: Int? = null,
    ): GroupRecord = update(owner, id) { r ->
        if (r.isOpen) throw GroupStoreError.AlreadyOpen()
        var next = r.copy(
            windows = r.windows + GroupWindow(openedAtMillis = atMillis),
            closeSent = false,
        )
        if (baselineTotal != null && baselineLocal != null) {
            // Negative baselines are stored as 0.
            next = next.copy(continuedBaseline = maxOf(0, baselineTotal), continuedLocalBaseline = maxOf(0, baselineLocal))
        }
        // A missing last-shot mark counts as older than any value, so it is always set here.
        if (idleFromMillis != null && (next.lastShotAtMillis ?: Long.MIN_VALUE) < idleFromMillis) {
            next = next.copy(lastShotAtMillis = idleFromMillis)
        }
        next
    }

    /**
     * A null or empty code keeps the code already held.
     */
    fun markOpenConfirmed(owner: GroupOwner, id: String, code: String?): GroupRecord = update(owner, id) { r ->
        // A confirmed open also clears any earlier refusal.
        r.copy(
            code = if (code.isNullOrEmpty()) r.code else code,
            openConfirmed = true,
            openRefusedAtMillis = null,
        )
    }

    /** Record that the close for the window ending at [closedAtIso] went
     *  out. Only acknowledges that exact boundary — if the window's close time
     *  has since moved, the pending report carries a new closed_at and the
     *  acknowledged one must not hide it. A null [closedAtIso] acknowledges
     *  unconditionally. */
    fun markCloseSent(owner: GroupOwner, id: String, closedAtIso: String? = null): GroupRecord = update(owner, id) { r ->
        if (closedAtIso != null) {
            // With no windows, or a last window still open, the record comes back unchanged, but
            // mutate still writes it.
            val closedAt = r.windows.lastOrNull()?.closedAtMillis ?: return@update r
            // The stored close time is compared as its ISO text. A close moved after the report
            // went out no longer matches, so closeSent stays false.
            if (r.isOpen || GroupTime.iso(closedAt) != closedAtIso) return@update r
        }
        r.copy(closeSent = true)
    }

    /** Record the open_at a continue report went out with. */
    fun markContinueSent(owner: GroupOwner, id: String, openedAtIso: String): GroupRecord =
        update(owner, id) { it.copy(continueSentFor = openedAtIso) }

    /** Mark the open of this group as refused at [atMillis]. The token is
     *  kept. */
    fun markOpenRefused(owner: GroupOwner, id: String, atMillis: Long = System.currentTimeMillis()): GroupRecord =
        update(owner, id) { it.copy(openRefusedAtMillis = atMillis) }

    /** Clear the refusal on every group of one owner. Returns the number
     *  cleared. */
    fun clearOpenRefused(owner: GroupOwner): Int = mutate { recs ->
        var cleared = 0
        for (index in recs.indices) {
            if (owner.owns(recs[index]) && recs[index].openRefusedAtMillis != null) {
                recs[index] = recs[index].copy(openRefusedAtMillis = null)
                cleared++
            }
        }
        cleared
    }

    /** The last attributed shot. */
    fun noteShot(owner: GroupOwner, id: String, atMillis: Long): GroupRecord = update(owner, id) { r ->
        // Only a newer value moves the mark, so an out-of-order shot cannot
        // roll the idle clock back.
        if (r.lastShotAtMillis == null || r.lastShotAtMillis < atMillis) r.copy(lastShotAtMillis = atMillis) else r
    }

    /** Record a group split off another: the new group gets one closed window
     *  marked "split", from [splitAtMillis] to the end of the source's window
     *  at that moment (or [endAtMillis] when the source has none). */
    fun splitOff(
        owner: GroupOwner,
        sourceId: String,
        newId: String,
        newToken: String,
        splitAtMillis: Long,
        endAtMillis: Long,
    ): GroupRecord {
        if (owner.account.isEmpty()) throw GroupStoreError.NoOwner()
        return mutate { recs ->
            val index = recs.indexOfFirst { it.id == sourceId && owner.owns(it) }
            if (index < 0) throw GroupStoreError.NotFound()
            // The source's own window at the boundary supplies its real end.
            val sourceEnd = recs[index].windows
                .lastOrNull { GroupMembership.contains(it, splitAtMillis) }?.closedAtMillis
            val seq = (recs.filter { it.eventId == owner.eventId }.maxOfOrNull { it.seqNo } ?: 0) + 1
            val record = GroupRecord(
                id = newId.lowercase(),
                token = newToken,
                seqNo = seq,
                eventId = owner.eventId,
                account = owner.account,
                workspaceId = owner.workspaceId,
                // Clamped so the window never ends before it opens.
                windows = listOf(GroupWindow(
                    openedAtMillis = splitAtMillis,
                    closedAtMillis = maxOf(sourceEnd ?: endAtMillis, splitAtMillis),
                    reason = "split",
                )),
                // Its own window is already closed, but that close has not
                // been reported yet.
                closeSent = false,
                lastShotAtMillis = endAtMillis,
                fromSplit = true,
            )
            recs += record
            record
        }
    }

    /** Adopt a group that another phone opened. It arrives already closed and
     *  marked as confirmed and close-sent, so nothing ever asks the server to
     *  open or close it. A record already held under the same id is returned
     *  as it is. */
    fun adoptOtherPhonesGroup(
        owner: GroupOwner,
        id: String,
        seqNo: Int,
        code: String?,
        closedAtMillis: Long,
    ): GroupRecord {
        if (owner.account.isEmpty()) throw GroupStoreError.NoOwner()
        return mutate { recs ->
            recs.firstOrNull { it.id == id.lowercase() && owner.owns(it) }?.let { return@mutate it }
            GroupRecord(
                id = id.lowercase(),
                // Minted locally and never sent: the group arrived closed, so
                // its open request already happened elsewhere.
                token = GroupToken.mint(),
                seqNo = seqNo.coerceIn(1, 9999),
                code = code,
                eventId = owner.eventId,
                account = owner.account,
                workspaceId = owner.workspaceId,
                windows = listOf(GroupWindow(
                    openedAtMillis = closedAtMillis,
                    closedAtMillis = closedAtMillis,
                    reason = "ended",
                )),
                openConfirmed = true,
                closeSent = true,
                mirrored = true,
            ).also { recs += it }
        }
    }

    private fun update(owner: GroupOwner, id: String, change: (GroupRecord) -> GroupRecord): GroupRecord =
        mutate { recs ->
            val index = recs.indexOfFirst { it.id == id && owner.owns(it) }
            if (index < 0) throw GroupStoreError.NotFound()
            change(recs[index]).also { recs[index] = it }
        }

    /** Reload, refuse while blocked, apply [change] to a copy, prune it and
     *  write it back; the in-memory records move only after the write. */
    private fun <T> mutate(change: (MutableList<GroupRecord>) -> T): T = locked {
        // Reloading first lets a change made by another instance over the same directory be seen
        // before this one is applied.
        loadLocked()
        blockedReason?.let { throw GroupStoreError.Blocked(it) }
        val next = records.toMutableList()
        // change works on a copy, so if it throws, neither the file nor the in-memory records
        // move.
        val result = change(next)
        prune(next)
        try {
            writeLocked(next)
        } catch (e: Exception) {
            throw GroupStoreError.WriteFailed(e.message ?: e.javaClass.simpleName)
        }
        // Memory moves only after the write succeeds, so a failed write leaves the state as last
        // loaded from the file.
        records = next
        result
    }

    private fun <T> locked(block: () -> T): T {
        // withLock is inline, so this return leaves locked and still unlocks.
        lock.withLock { return block() }
    }

    /** Counts real file writes. */
    var writeCount: Int = 0
        private set

    /** Tests-only: runs inside the lock, immediately before the file write. */
    internal var beforeWrite: (() -> Unit)? = null

    /** Atomic replace: write a temp file, verify it reads back whole, then
     *  move it over the old one. */
    private fun writeLocked(recs: List<GroupRecord>) {
        // An exception thrown here is reported by mutate as WriteFailed, and nothing is written.
        beforeWrite?.invoke()
        // Counted before the write runs, so an attempt that then fails is counted as well.
        writeCount++
        val text = JSONArray().also { arr -> recs.forEach { arr.put(it.toJson()) } }.toString()
        val temp = File(dir, "groups.json.${UUID.randomUUID()}.tmp")
        try {
            temp.writeText(text)
            // Reading the temp file back catches a short or empty write before it can replace the
            // good file.
            if (temp.length() <= 0L || temp.readText() != text) throw IOException("the new groups file did not read back whole")
            // renameTo can refuse to replace an existing file on some platforms; the fallback
            // below handles that case.
            if (!temp.renameTo(file)) {
                // Rename-over was refused: move the old file aside and move
                // again, putting the old file back if that move fails too.
                val old = File(dir, "groups.json.${UUID.randomUUID()}.old")
                if (file.exists() && !file.renameTo(old)) throw IOException("the new groups file could not replace the old one")
                if (!temp.renameTo(file)) {
                    // If there was no old file, this rename simply fails; its result is not
                    // checked before the error is thrown.
                    old.renameTo(file)
                    throw IOException("the new groups file could not replace the old one")
                }
                old.delete()
            }
            // A successful write clears the corruption notice.
            corrupt = null
        } catch (e: Exception) {
            // After a successful rename the temp file is gone, so this only cleans up after a
            // failure.
            runCatching { temp.delete() }
            throw e
        }
    }

    private fun loadLocked() {
        val text = try {
            if (file.exists()) file.readText() else null
        } catch (e: Exception) {
            // A failed read leaves the earlier in-memory records in place, so load keeps returning
            // them while blocked.
            blockedReason = e.message ?: e.javaClass.simpleName
            return
        }
        // A successful read lifts any earlier block on its own.
        blockedReason = null
        // A missing file means no groups, not a blocked store.
        if (text == null) {
            records = emptyList()
            return
        }
        try {
            val arr = JSONArray(text)
            // One record that fails to decode makes the whole file count as undecodable.
            records = (0 until arr.length()).map { GroupRecord.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            // The file would not decode: move it aside and report it. The
            // records inside it are lost.
            val aside = File(dir, "groups.json.corrupt-${System.currentTimeMillis()}")
            if (file.renameTo(aside)) {
                // This notice stays set until a later write succeeds.
                corrupt = "The group record would not decode and was kept aside as ${aside.name}."
                records = emptyList()
            } else {
                // Could not move it either: stay blocked and write nothing,
                // rather than overwrite a file the app cannot read.
                blockedReason = "the file would not decode and could not be moved aside"
            }
        }
    }

    companion object {
        const val CLOSED_KEPT = 20

        /** One lock per canonical directory path, shared by every store
         *  instance over it. */
        private val locks = ConcurrentHashMap<String, ReentrantLock>()
        /**
         * The canonical path lets different spellings of one directory share a lock. The lock
         * covers only this process.
         */
        private fun lockFor(dir: File): ReentrantLock =
            locks.getOrPut(dir.canonicalPath) { ReentrantLock() }

        /** Drop the oldest settled groups so each owner keeps at most
         *  [CLOSED_KEPT]. Only records that are closed, confirmed and whose
         *  close has been reported qualify. */
        internal fun prune(recs: MutableList<GroupRecord>) {
            val removed = HashSet<String>()
            // Records are pruned per owner, and only settled ones count toward the limit: open,
            // unconfirmed or unreported groups are never dropped, so an owner can hold more than
            // CLOSED_KEPT records in all. With 23 settled, 3 go after sorting.
            for ((_, group) in recs.groupBy { GroupOwner.of(it) }) {
                val settled = group.filter { !it.isOpen && it.openConfirmed && it.closeSent }
                if (settled.size <= CLOSED_KEPT) continue
                settled.sortedWith(GroupStoreRecentlyClosedFirstClosure()).drop(CLOSED_KEPT).forEach { removed.add(it.id) }
            }
            // Removal matches on id alone, across the whole list.
            if (removed.isNotEmpty()) recs.removeAll { it.id in removed }
        }
    }
}
