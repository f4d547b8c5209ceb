/*
 * Holds one open-to-close span of a group and maps it to and from JSON, writing the close time and
 * reason only when they are set.
 */
package com.soltelix.labscapture

import org.json.JSONObject

/**
 * One time window a group was open. [closedAtMillis] is null for the window
 * currently open.
 */
data class GroupWindow(
    val openedAtMillis: Long,
    val closedAtMillis: Long? = null,
    val reason: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("openedAt", openedAtMillis)
        closedAtMillis?.let { put("closedAt", it) }
        reason?.let { put("reason", it) }
    }

    companion object {
        /**
         * A missing or JSON-null closedAt or reason reads back as null. A missing openedAt makes
         * getLong throw.
         */
        fun fromJson(o: JSONObject): GroupWindow = GroupWindow(
            openedAtMillis = o.getLong("openedAt"),
            closedAtMillis = if (o.has("closedAt") && !o.isNull("closedAt")) o.getLong("closedAt") else null,
            reason = if (o.has("reason") && !o.isNull("reason")) o.getString("reason") else null,
        )
    }
}
