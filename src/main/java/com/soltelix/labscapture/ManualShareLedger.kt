package com.soltelix.labscapture

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

/**
 * The ledger of attempted manual shares: a thin JSON store over one optional file, plus the
 * pure pieces that decide which rows show and which get polled.
 */
class ManualShareLedger(
    private val file: File?,
) {

    private val flow = MutableStateFlow(load())

    /** Oldest first. */
    val records: StateFlow<List<ManualShareRecord>>
        get() = flow

    private fun load(): List<ManualShareRecord> {
        val f = file ?: return emptyList()
        // A missing, unreadable or malformed file gives an empty ledger, and one bad row discards
        // every row.
        return runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { ManualShareRecord.fromJson(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    private fun save(list: List<ManualShareRecord>) {
        val f = file ?: return
        // A failed write is dropped, so memory stays ahead of disk until the next successful save.
        runCatching {
            val arr = JSONArray()
            list.forEach { arr.put(it.toJson()) }
            f.writeText(arr.toString())
        }
    }

    // Synchronized so that read, map and save of one change never interleave with another.
    @Synchronized
    private fun mutate(id: String, change: (ManualShareRecord) -> ManualShareRecord) {
        val list = flow.value
        // An unknown id changes nothing and writes nothing.
        if (list.none { it.id == id }) return
        val next = list.map { if (it.id == id) change(it) else it }
        flow.value = next
        save(next)
    }

    fun record(id: String): ManualShareRecord? = flow.value.firstOrNull { it.id == id }

    /** The row a worker-echoed outcome belongs to: matches either the row's own id or one
     *  of its aliases. */
    fun recordOrJoined(id: String): ManualShareRecord? =
        flow.value.firstOrNull { it.id == id || it.aliases.contains(id) }

    // -- Transitions -------------------------------------------------------------------------

    // Append unless a row with this id is already there, keeping only the newest [CAP] rows.
    @Synchronized
    fun begin(r: ManualShareRecord) {
        // A repeated begin keeps the existing row as it is.
        if (flow.value.any { it.id == r.id }) return
        // Oldest rows fall off first: with 100 rows held, adding one keeps the newest 100.
        val next = (flow.value + r).takeLast(CAP)
        flow.value = next
        save(next)
    }

    fun confirmed(requestId: String, shareId: String, status: ManualShareStatus?) {
        // An empty share id leaves the row unconfirmed, so polling never picks it up.
        if (shareId.isEmpty()) return
        // Confirmation clears any earlier refusal text.
        mutate(requestId) { it.copy(shareId = shareId, status = status, refusal = null) }
    }

    /** Merged: records the photo count and keeps [alias], the winning share's id, so a later
     *  lookup by that id still joins this row. */
    fun merged(requestId: String, photoCount: Int, alias: String? = null) {
        mutate(requestId) {
            it.copy(
                photoCount = photoCount,
                aliases = if (alias != null) (it.aliases + alias).distinct() else it.aliases,
            )
        }
    }

    fun refused(requestId: String, text: String) {
        mutate(requestId) { it.copy(refusal = text) }
    }

    fun update(requestId: String, status: ManualShareStatus) {
        mutate(requestId) { it.copy(status = status) }
    }

    /** Hides the row from [latest]; the record itself stays. */
    fun dismiss(id: String) {
        mutate(id) { it.copy(dismissed = true) }
    }

    companion object {
        /** Whether [r] was made by this account in this workspace. A row without a workspace
         *  matches any; a blank account matches nothing. */
        fun belongs(r: ManualShareRecord, account: String, workspaceId: String?): Boolean {
            val mine = DeviceKeyring.normalize(account)
            if (mine.isEmpty()) return false
            // A row with a null account compares as empty, which never equals the non-empty caller
            // account.
            if (DeviceKeyring.normalize(r.account ?: "") != mine) return false
            val w = DeviceKeyring.normalizeWorkspace(r.workspaceId)
            return w.isEmpty() || w == DeviceKeyring.normalizeWorkspace(workspaceId)
        }

        /** Most rows the ledger keeps. */
        const val CAP = 100
    }

    /** The newest row for this event, account and workspace, made within [withinMillis]
     *  (one hour by default), and never a dismissed one. */
    fun latest(eventId: String, account: String, workspaceId: String?, nowMillis: Long = System.currentTimeMillis(), withinMillis: Long = 3_600_000L): ManualShareRecord? =
        flow.value.lastOrNull {
            // Rows are oldest first, so lastOrNull finds the newest. The age test is strict: a row
            // exactly withinMillis old is excluded.
            it.eventId == eventId
                && !it.dismissed
                && nowMillis - it.createdAtMillis < withinMillis
                && belongs(it, account, workspaceId)
        }

    /** Rows due for a poll: confirmed (have a [ManualShareRecord.shareId]), not yet final,
     *  same event + account + workspace, made within [withinMillis]. Oldest first. */
    fun polling(eventId: String, account: String, workspaceId: String?, nowMillis: Long = System.currentTimeMillis(), withinMillis: Long = 3_600_000L): List<ManualShareRecord> =
        flow.value.filter {
            it.shareId != null
                && !ManualShareWords.isFinal(it)
                && it.eventId == eventId
                && nowMillis - it.createdAtMillis < withinMillis
                && belongs(it, account, workspaceId)
        }

    /** Foreground poll of this account + workspace's due rows: each row's progress is fetched
     *  and applied; a failed fetch counts as no answer. */
    suspend fun refresh(
        eventId: String,
        account: String,
        workspaceId: String?,
        fetch: suspend (String) -> ManualShareFetch,
    ) {
        // The list is taken once; each result is applied by id, so rows changed during a fetch
        // still update.
        for (r in polling(eventId, account, workspaceId)) {
            // polling already requires a share id, so this skip never happens.
            val shareId = r.shareId ?: continue
            // A thrown fetch becomes null, which leaves the row unchanged.
            val got = runCatching { fetch(shareId) }.getOrNull()
            apply(r.id, got)
        }
    }

    /** Apply one poll result: only a confirmed answer changes the row: progress, or the
     *  [ManualShareWords.GONE_LINE] text. */
    fun apply(requestId: String, got: ManualShareFetch?) {
        when (got) {
            is ManualShareFetch.Status -> update(requestId, got.status)
            // Gone sets only the refusal text; the status stays as it was.
            ManualShareFetch.Gone -> refused(requestId, ManualShareWords.GONE_LINE)
            else -> {}
        }
    }
}
