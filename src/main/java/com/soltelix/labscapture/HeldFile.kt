package com.soltelix.labscapture

import java.time.Instant
import org.json.JSONObject

/**
 * One entry of the files API listing. The capture date comes from `taken_at`;
 * `created_at` is not read.
 */
data class HeldFile(
    val name: String,
    val size: Long? = null,
    /**
     * Capture date in epoch ms, parsed from `taken_at`. Null when `taken_at` is
     * missing or cannot be parsed.
     */
    val takenMillis: Long? = null,
    /**
     * True when the server marks this row as removed.
     */
    val removed: Boolean = false,
) {
    companion object {
        /**
         * Parse the files API body into the full entry set, in server order, not
         * deduped. Entries without a name are skipped.
         *
         * Null on anything malformed, so a broken response never reads as an
         * empty inventory.
         */
        fun parseList(body: String): List<HeldFile>? = runCatching {
            // getJSONArray throws when "files" is missing or is not an array, and runCatching
            // turns that into null, never an empty list.
            val arr = JSONObject(body).getJSONArray("files")
            buildList {
                for (i in 0 until arr.length()) {
                    // A non-object element is skipped on its own and does not fail the whole list.
                    val f = arr.optJSONObject(i) ?: continue
                    val name = f.optString("original_filename", "")
                    if (name.isEmpty()) continue
                    add(HeldFile(
                        name,
                        size = if (f.isNull("size")) null else f.optLong("size"),
                        takenMillis = if (f.isNull("taken_at")) null
                        else runCatching {
                            // A taken_at that Instant.parse rejects nulls only this entry's date;
                            // the inner runCatching keeps it from failing the list.
                            Instant.parse(f.getString("taken_at")).toEpochMilli()
                        }.getOrNull(),
                        removed = f.optBoolean("removed", false),
                    ))
                }
            }
        }.getOrNull()
    }
}
