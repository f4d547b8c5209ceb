package com.soltelix.labscapture

import org.json.JSONObject

/** One row of the server's photo listing — just the ids this device reconciles
 *  against its own photos. The optional fields may be absent on older servers;
 *  absent reads as unknown (null). */
internal data class ServerPhotoRow(
    val id: String,
    /** The group this photo belongs to, or null when the row carries none. */
    val groupId: String?,
    /** The folder this photo lives in, or null when the row carries none. */
    val folderId: String?,
    /** Whether this device uploaded the photo, or null when the row doesn't say. */
    val uploadedByThisDevice: Boolean?,
) {
    companion object {
        /** Lenient parse: a row missing or garbling its `id` is skipped with its
         *  siblings intact, and a body without a `photos` array yields an empty
         *  list. Null overall for an unreadable body. */
        fun parseList(body: String): List<ServerPhotoRow>? {
            // Malformed JSON throws here and is caught, so an unreadable body (null) stays
            // distinct from a body with no photos (empty list).
            val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
            // A missing `photos` key, or one that isn't an array, yields an empty list rather than
            // null.
            val arr = root.optJSONArray("photos") ?: return emptyList()
            val out = ArrayList<ServerPhotoRow>()
            for (i in 0 until arr.length()) {
                // A non-object element, a missing `id`, or an unreadable `uploaded_by_this_device`
                // throws inside this block and skips only this row.
                val row = runCatching {
                    val obj = arr.getJSONObject(i)
                    ServerPhotoRow(
                        id = obj.getString("id"),
                        groupId = if (obj.has("group_id") && !obj.isNull("group_id"))
                            obj.getString("group_id") else null,
                        folderId = if (obj.has("folder_id") && !obj.isNull("folder_id"))
                            obj.getString("folder_id") else null,
                        uploadedByThisDevice =
                            if (obj.has("uploaded_by_this_device") &&
                                !obj.isNull("uploaded_by_this_device"))
                                obj.getBoolean("uploaded_by_this_device") else null,
                    )
                }.getOrNull()
                // Skipped rows leave no gap, and the surviving rows keep the server's order.
                if (row != null) out.add(row)
            }
            return out
        }
    }
}
