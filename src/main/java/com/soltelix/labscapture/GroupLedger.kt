package com.soltelix.labscapture

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * The record of every recipient row that has been begun, and of the answers and notes
 * that came back for them.
 *
 * One file, `group-ledger.json`, so a row and the note it spawns move in ONE write.
 *
 * Shared per directory, locked in memory, and written with temp + read-back + rename.
 * A save that cannot be proven whole is not a save.
 */
class GroupLedger(
    /** Null means a ledger that never persists. */
    private val dir: File? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    /** Everything recorded, oldest first, settled rows interleaved where they were sent. */
    private var rowList = arrayListOf<GroupRecipientRow>()
    private var noteList = arrayListOf<GroupNote>()

    /**
     * The in-memory reading does not match the disk, because a save failed and the
     * answer is not durable yet. Until a save succeeds, loading leaves memory alone —
     * memory is the truth and the disk is owed a catch-up.
     */
    private var unsaved = false

    private val file: File?
        get() = dir?.let { File(it, FILE_NAME) }

    /** A seam that runs under the lock just before each write. */
    internal var beforeWrite: (() -> Unit)? = null

    /**
     * Set when the file on disk would not decode. Those bytes are never deleted — the
     * file is renamed aside, and this names where it went.
     */
    var corruptReport: String? = null
        private set

    /**
     * Move the new file in place of the old one, atomically where the filesystem allows,
     * as a plain replacing move where it does not. Injectable.
     */
    internal var replaceFile: (src: File, dest: File) -> Unit = { src, dest ->
        try {
            Files.move(
                src.toPath(),
                dest.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // A plain replacing move, not atomic, used only where the filesystem refuses
            // ATOMIC_MOVE.
            Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** The lock for this directory's ledger, shared by every ledger on the same directory. */
    private val lock = dir?.let { lockFor(it) } ?: ReentrantLock()

    init {
        locked { loadLocked() }
    }

    /** The row with this id, or null. */
    fun row(id: String): GroupRecipientRow? =
        locked { loadLocked(); rowList.firstOrNull { it.id == id } }

    /** Every row, oldest first — settled rows INSIDE their round. */
    fun rows(): List<GroupRecipientRow> = locked {
        loadLocked()
        // A copy, so callers cannot change the ledger's list.
        rowList.toList()
    }

    fun notes(): List<GroupNote> = locked {
        loadLocked()
        noteList.toList()
    }

    /**
     * Records a row. Re-entrant per id: begun twice is begun once, so a double tap or a
     * replayed composer cannot duplicate a row.
     *
     * There IS a ceiling. When it is reached, the oldest settled row makes room; a row
     * that has not settled is NEVER dropped. When the file is full of exactly those, the
     * answer is a refusal — false, and nothing recorded.
     */
    fun begin(row: GroupRecipientRow): Boolean = locked {
        loadLocked()
        // The row already recorded is kept as it is; the new row's fields are ignored, and nothing
        // is saved.
        if (rowList.any { it.id == row.id }) return@locked true
        // Aged and over-cap settled rows go first, so the ceiling loop only evicts when that was
        // not enough.
        prune()
        // Prune leaves at most SETTLED_CAP (100) settled rows, so reaching CEILING (1000) means at
        // least 900 rows are unsettled; only settled rows are evicted here.
        while (rowList.size >= CEILING) {
            val victim = rowList
                .filter { it.isSettled }
                .minByOrNull { it.createdAtMillis }
                ?: return@locked false // full of things we do not know the answer to — do not send
            rowList.removeAll { it.id == victim.id }
        }
        rowList.add(row)
        // A failed save still answers true: the row stands in memory and the next save carries it.
        saveLocked()
        true
    }

    /** Un-does a [begin]: removes the row, with no note. */
    fun discard(id: String) = locked {
        loadLocked()
        if (rowList.removeAll { it.id == id }) saveLocked()
    }

    /** The server created the slot: the row becomes ADDED under [serverId] and settles. */
    fun accepted(requestId: String, serverId: String, orphan: GroupNote) = locked {
        loadLocked()
        val i = rowList.indexOfFirst { it.id == requestId }
        if (i < 0) {
            // The row is not here. Its note still is kept.
            addNote(orphan)
            saveLocked()
            return@locked
        }
        // Settling now means an ADDED row ages from this moment, not from when it was created.
        rowList[i] = rowList[i].copy(
            state = GroupRecipientRow.State.ADDED,
            serverId = serverId,
            text = GroupWords.NUMBER_ADDED,
            seenAtMillis = null,
            settledAtMillis = nowMillis(),
        )
        saveLocked()
    }

    /** The server refused it; the row keeps the refusal's text. */
    fun refused(requestId: String, text: String, orphan: GroupNote) = locked {
        loadLocked()
        val i = rowList.indexOfFirst { it.id == requestId }
        if (i < 0) {
            addNote(orphan)
            saveLocked()
            return@locked
        }
        // The refusal is not settled yet; acknowledge stamps settledAtMillis when the notice is
        // seen.
        rowList[i] = rowList[i].copy(
            state = GroupRecipientRow.State.REFUSED,
            text = text,
            seenAtMillis = null,
            settledAtMillis = null,
        )
        saveLocked()
    }

    /** Dismissing the notice is saved like writing it down. Only a REFUSED row not yet seen is dismissible. */
    fun acknowledge(id: String) = locked {
        loadLocked()
        val i = rowList.indexOfFirst { it.id == id }
        // Unknown ids, rows that are not REFUSED and notices already seen are all left alone, so
        // repeating this does nothing.
        if (i < 0 || rowList[i].state != GroupRecipientRow.State.REFUSED || rowList[i].seenAtMillis != null) {
            return@locked
        }
        rowList[i] = rowList[i].copy(
            seenAtMillis = nowMillis(),
            // A seen notice also settles its row.
            settledAtMillis = nowMillis(),
        )
        saveLocked()
    }

    /** A note with no row to settle. */
    fun note(n: GroupNote) = locked {
        loadLocked()
        addNote(n)
        saveLocked()
    }

    fun dismissNote(id: String) = locked {
        loadLocked()
        if (noteList.removeAll { it.id == id }) saveLocked()
    }

    private fun addNote(n: GroupNote) {
        // The same action, group and text is the same note; it is kept once.
        if (noteList.any { it.action == n.action && it.groupId == n.groupId && it.text == n.text }) return
        noteList.add(n)
        // Insertion order decides age: the 501st note pushes out index 0.
        while (noteList.size > NOTE_CAP) noteList.removeAt(0)
    }

    /**
     * Drops settled rows older than the horizon, then the oldest settled rows beyond
     * the cap. A row that is still UNSETTLED is never touched.
     */
    private fun prune() {
        // 30 days is 2,592,000,000 ms.
        val horizon = nowMillis() - SETTLED_DAYS * 86_400_000L
        // A settled row with no settle time ages from its creation instead.
        rowList.removeAll { it.isSettled && (it.settledAtMillis ?: it.createdAtMillis) < horizon }
        val settled = rowList.filter { it.isSettled }
        // With 130 settled rows, the 30 created earliest are dropped.
        if (settled.size > SETTLED_CAP) {
            val drop = settled
                .sortedBy { it.createdAtMillis }
                .take(settled.size - SETTLED_CAP)
                .map { it.id }
                .toSet()
            rowList.removeAll { it.id in drop }
        }
    }

    private fun <T> locked(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    /** Caller holds [lock]; a file that cannot be read leaves memory as it is. */
    private fun loadLocked() {
        val f = file ?: return
        // While a failed save is owed, rereading the file would bring back the older disk state
        // and drop answers that exist only in memory, so memory wins until a save succeeds.
        if (unsaved) return
        val raw = try {
            if (!f.exists()) return
            f.readText()
        } catch (_: Exception) {
            return
        }

        try {
            val o = JSONObject(raw)
            // A missing array reads as empty, not as corruption.
            val rs = o.optJSONArray("rows") ?: JSONArray()
            val ns = o.optJSONArray("notes") ?: JSONArray()
            // The lists are replaced wholesale on each load, so a write by another ledger on the
            // same directory is seen here.
            rowList = arrayListOf<GroupRecipientRow>().apply {
                for (i in 0 until rs.length()) add(rowFromJson(rs.getJSONObject(i)))
            }
            noteList = arrayListOf<GroupNote>().apply {
                for (i in 0 until ns.length()) add(noteFromJson(ns.getJSONObject(i)))
            }
        } catch (e: Exception) {
            // Keep what we could not read, or the next save destroys the one thing that
            // would explain what happened to these rows.
            val aside = File(f.parentFile, "$FILE_NAME.corrupt-${System.currentTimeMillis()}")
            // The report is set only if the rename worked.
            val quarantined = f.renameTo(aside)
            if (quarantined) {
                corruptReport =
                    "The recipient record would not decode and was kept aside as ${aside.name}."
            }
        }
    }

    /** Durability or loud failure: temp -> read back -> rename over. */
    private fun saveLocked() {
        // Every save prunes, so the caps hold even on paths like discard or note that never call
        // prune themselves.
        prune()
        val f = file ?: return
        val tmp = File(f.parentFile, "$FILE_NAME.${UUID.randomUUID()}.tmp")
        try {
            // Inside the try, so a throw from the seam counts as a failed save and sets the debt.
            beforeWrite?.invoke()
            f.parentFile?.mkdirs()
            val ra = JSONArray()
            for (r in rowList) ra.put(rowToJson(r))
            val na = JSONArray()
            for (n in noteList) na.put(noteToJson(n))
            val out = JSONObject()
                .put("rows", ra)
                .put("notes", na)
                .toString()
            tmp.writeText(out)
            // An empty or mismatched temp file is treated like a write error and never replaces
            // the old file.
            if (tmp.length() <= 0 || tmp.readText() != out) throw IOException("the new ledger did not read back whole")
            replaceFile(tmp, f)
            // The debt clears only once the new file is in place.
            unsaved = false
        } catch (e: Exception) {
            // Each attempt has its own temp name, so a failed attempt cannot leave a file that a
            // later one collides with.
            runCatching { tmp.delete() }
            // Memory now holds answers the disk does not have. They stand, and the debt
            // is kept: the next save rewrites the lot.
            unsaved = true
            // runCatching keeps a logging failure from escaping the save.
            runCatching { Tlog.w("group ledger: could not save (${e.message}); kept in memory for this run") }
            // Not thrown: the failure is logged and the ledger keeps working from memory.
        }
    }

    companion object {
        const val FILE_NAME = "group-ledger.json"

        /** Most rows kept. */
        const val CEILING = 1000

        /** Most notes kept; the oldest go first. */
        const val NOTE_CAP = 500

        /** How long a settled row is kept. */
        const val SETTLED_DAYS = 30

        /** Most settled rows kept. */
        const val SETTLED_CAP = 100

        private val locks = ConcurrentHashMap<String, ReentrantLock>()

        /**
         * Keyed by canonical path, so different spellings of one directory share a lock. The lock
         * works only within this process.
         */
        private fun lockFor(dir: File): ReentrantLock =
            locks.getOrPut("${dir.canonicalPath}/ledger") { ReentrantLock() }

        // ─── (de)serialization ──────────────────────────────────────────────────

        private fun optStr(o: JSONObject, k: String) = if (o.isNull(k)) null else o.getString(k)
        private fun optLong(o: JSONObject, k: String) = if (o.isNull(k)) null else o.getLong(k)

        internal fun rowToJson(r: GroupRecipientRow) = JSONObject()
            .put("id", r.id)
            .put("groupId", r.groupId)
            .put("eventId", r.eventId)
            .put("destination", r.destination)
            .put("createdAtMillis", r.createdAtMillis)
            .put("account", r.account)
            .put("workspaceId", r.workspaceId ?: JSONObject.NULL)
            .put("state", r.state.name)
            .put("serverId", r.serverId ?: JSONObject.NULL)
            .put("text", r.text ?: JSONObject.NULL)
            .put("seenAtMillis", r.seenAtMillis ?: JSONObject.NULL)
            .put("settledAtMillis", r.settledAtMillis ?: JSONObject.NULL)

        internal fun rowFromJson(o: JSONObject) = GroupRecipientRow(
            id = o.getString("id"),
            groupId = o.getString("groupId"),
            eventId = o.getString("eventId"),
            destination = o.getString("destination"),
            createdAtMillis = o.getLong("createdAtMillis"),
            account = o.getString("account"),
            workspaceId = optStr(o, "workspaceId"),
            state = GroupRecipientRow.State.valueOf(o.getString("state")),
            serverId = optStr(o, "serverId"),
            text = optStr(o, "text"),
            seenAtMillis = optLong(o, "seenAtMillis"),
            settledAtMillis = optLong(o, "settledAtMillis"),
        )

        internal fun noteToJson(n: GroupNote) = JSONObject()
            .put("id", n.id)
            .put("action", n.action)
            .put("groupId", n.groupId ?: JSONObject.NULL)
            .put("eventId", n.eventId)
            .put("text", n.text)
            .put("atMillis", n.atMillis)
            .put("account", n.account ?: JSONObject.NULL)
            .put("workspaceId", n.workspaceId ?: JSONObject.NULL)
            .put("refused", n.refused ?: JSONObject.NULL)

        internal fun noteFromJson(o: JSONObject) = GroupNote(
            id = o.getString("id"),
            action = o.getString("action"),
            groupId = optStr(o, "groupId"),
            eventId = o.getString("eventId"),
            text = o.getString("text"),
            atMillis = o.getLong("atMillis"),
            account = optStr(o, "account"),
            workspaceId = optStr(o, "workspaceId"),
            refused = if (o.isNull("refused")) null else o.getBoolean("refused"),
        )
    }
}
