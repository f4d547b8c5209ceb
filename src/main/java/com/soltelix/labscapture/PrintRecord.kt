/*
 * Converts one print-history entry to a JSONObject and back. toJson writes name and jobId only
 * when they are non-null, and the outcome as its enum name; from reads those keys back, so a
 * stored record round-trips, except that an empty name or jobId returns as null.
 */
package com.soltelix.labscapture

import org.json.JSONObject

/**
 * One print, for the on-device history ("what has been printed, when, and did
 * it complete").
 */
data class PrintRecord(
    val id: String,
    val opId: String,
    val name: String?,
    val atMillis: Long,
    val sizeId: String,
    val copies: Int,
    val jobId: String?,
    /** [PrintOutcome.UNKNOWN] when the stored outcome cannot be read. */
    val outcome: PrintOutcome,
    val detail: String,
    val branded: Boolean,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("opId", opId)
        name?.let { put("name", it) }
        put("at", atMillis)
        put("sizeId", sizeId)
        put("copies", copies)
        jobId?.let { put("jobId", it) }
        // Stored by enum name, so renaming a PrintOutcome constant makes older entries read back
        // as UNKNOWN.
        put("outcome", outcome.name)
        put("detail", detail)
        put("branded", branded)
    }

    companion object {
        fun from(o: JSONObject): PrintRecord? {
            // An entry without a non-empty id yields null rather than a record.
            val id = o.optString("id").takeIf { it.isNotEmpty() } ?: return null
            // Absent fields fall back: copies to 1, atMillis to 0, strings to empty, branded to
            // false.
            return PrintRecord(
                id = id,
                opId = o.optString("opId"),
                name = o.optString("name").ifEmpty { null },
                atMillis = o.optLong("at"),
                sizeId = o.optString("sizeId"),
                copies = o.optInt("copies", 1),
                jobId = o.optString("jobId").ifEmpty { null },
                outcome = runCatching { PrintOutcome.valueOf(o.optString("outcome")) }
                    .getOrDefault(PrintOutcome.UNKNOWN),
                detail = o.optString("detail"),
                branded = o.optBoolean("branded"),
            )
        }
    }
}
