/*
 * Holds one group's persisted state and round-trips it through org.json. toJson writes the
 * required fields every time and writes each nullable field only when it has a value. fromJson
 * reads them back: a missing or JSON-null optional key becomes null, seqNo and account fall back
 * to defaults, and windows are parsed element by element through GroupWindow. openWindow and
 * isOpen are computed from windows on each read and are never stored.
 */
package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable record. Because openWindow and isOpen are derived getters, a changed windows list is
 * reflected in them without any extra field to keep in step.
 */
data class GroupRecord(
    val id: String,
    val token: String,
    val seqNo: Int,
    val code: String? = null,
    val eventId: String,
    val account: String,
    val workspaceId: String? = null,
    /** Sessions; the last with no close time is the open one. */
    val windows: List<GroupWindow> = emptyList(),
    val openConfirmed: Boolean = false,
    val closeSent: Boolean = false,
    val lastShotAtMillis: Long? = null,
    val tempPrefix: String? = null,
    val openRefusedAtMillis: Long? = null,
    val continueSentFor: String? = null,
    val fromSplit: Boolean? = null,
    val continuedBaseline: Int? = null,
    val continuedLocalBaseline: Int? = null,
    val mirrored: Boolean? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("token", token)
        put("seqNo", seqNo)
        // Null optionals are skipped rather than written as JSON null, so the matching OrNull
        // helper in fromJson reads the absent key back as null.
        code?.let { put("code", it) }
        put("eventId", eventId)
        put("account", account)
        workspaceId?.let { put("workspaceId", it) }
        // Windows are written in list order, and fromJson restores that order, which openWindow
        // depends on.
        put("windows", JSONArray().apply { windows.forEach { put(it.toJson()) } })
        put("openConfirmed", openConfirmed)
        put("closeSent", closeSent)
        lastShotAtMillis?.let { put("lastShotAt", it) }
        tempPrefix?.let { put("tempPrefix", it) }
        openRefusedAtMillis?.let { put("openRefusedAt", it) }
        continueSentFor?.let { put("continueSentFor", it) }
        fromSplit?.let { put("fromSplit", it) }
        continuedBaseline?.let { put("continuedBaseline", it) }
        continuedLocalBaseline?.let { put("continuedLocalBaseline", it) }
        mirrored?.let { put("mirrored", it) }
    }

    /**
     * Takes the last window with no close time, not simply the last window; for windows closed,
     * open, closed this gives the middle one.
     */
    val openWindow: GroupWindow? get() = windows.lastOrNull { it.closedAtMillis == null }

    val isOpen: Boolean get() = openWindow != null

    /** The token is redacted. */
    override fun toString(): String =
        "GroupRecord(id=$id, seqNo=$seqNo, code=$code, eventId=$eventId, token=<redacted>)"

    companion object {
        fun fromJson(o: JSONObject): GroupRecord {
            // optJSONArray gives null when the key is absent or not an array, and the elvis below
            // then yields an empty list.
            val windowsJson = o.optJSONArray("windows")
            return GroupRecord(
                id = o.getString("id"),
                token = o.getString("token"),
                seqNo = o.optInt("seqNo", 0),
                code = o.stringOrNull("code"),
                eventId = o.getString("eventId"),
                account = o.optString("account", ""),
                workspaceId = o.stringOrNull("workspaceId"),
                windows = windowsJson?.let { a ->
                    (0 until a.length()).map { GroupWindow.fromJson(a.getJSONObject(it)) }
                } ?: emptyList(),
                openConfirmed = o.optBoolean("openConfirmed", false),
                closeSent = o.optBoolean("closeSent", false),
                lastShotAtMillis = o.longOrNull("lastShotAt"),
                tempPrefix = o.stringOrNull("tempPrefix"),
                openRefusedAtMillis = o.longOrNull("openRefusedAt"),
                continueSentFor = o.stringOrNull("continueSentFor"),
                fromSplit = o.booleanOrNull("fromSplit"),
                continuedBaseline = o.intOrNull("continuedBaseline"),
                continuedLocalBaseline = o.intOrNull("continuedLocalBaseline"),
                mirrored = o.booleanOrNull("mirrored"),
            )
        }

        /**
         * Checking both has and isNull makes a missing key and an explicit JSON null read the same
         * way, as null.
         */
        private fun JSONObject.stringOrNull(k: String): String? =
            if (has(k) && !isNull(k)) getString(k) else null

        private fun JSONObject.longOrNull(k: String): Long? =
            if (has(k) && !isNull(k)) getLong(k) else null

        private fun JSONObject.intOrNull(k: String): Int? =
            if (has(k) && !isNull(k)) getInt(k) else null

        private fun JSONObject.booleanOrNull(k: String): Boolean? =
            if (has(k) && !isNull(k)) getBoolean(k) else null
    }
}
