package com.soltelix.labscapture

import org.json.JSONArray

/**
 * Which gap answers were "keep": the photo before a gap stayed in the same
 * group as the photo after it. Stored per group ID as "groupId|photoId"
 * entries so a kept, answered gap is not asked again after a relaunch.
 */
class GroupGapMemory(private val store: StringStore) {
    companion object {
        const val KEY = "groupEndGapKept.v2"

        /** Oldest entries are dropped beyond this many. */
        const val CAP = 300
    }

    /**
     * The group ID is lowercased so IDs that differ only in case share entries. The photo ID keeps
     * its case.
     */
    private fun entry(groupId: String, photoId: String) =
        "${groupId.lowercase()}|$photoId"

    private fun all(): MutableList<String> {
        val raw = store.get(KEY) ?: return mutableListOf()
        // A stored value that cannot be parsed reads as empty, and the next keep overwrites it.
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map { a.getString(it) }.toMutableList()
        }.getOrElse { mutableListOf() }
    }

    /** Every photo in [groupId] whose following gap was deliberately kept. */
    fun answered(groupId: String): Set<String> {
        val prefix = "${groupId.lowercase()}|"
        return all().filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }.toSet()
    }

    fun isKept(groupId: String, afterPhoto: String): Boolean =
        all().contains(entry(groupId, afterPhoto))

    fun keep(groupId: String, afterPhoto: String) {
        val e = all()
        // A duplicate is not re-added, so keeping an answer again does not move it to the newest
        // position.
        entry(groupId, afterPhoto).let { if (!e.contains(it)) e.add(it) }
        // New entries go at the end, so dropping index 0 drops the oldest. With 301 entries, only
        // the first is removed.
        while (e.size > CAP) e.removeAt(0)
        store.set(KEY, JSONArray(e).toString())
    }
}
