/*
 * Turns one JSON object from the group list into a row value, filling defaults for absent fields.
 */
package com.soltelix.labscapture

import org.json.JSONObject

/** One row of `/groups`. */
data class GroupListRow(
    val id: String,
    val code: String, // "" when absent
    val seqNo: Int,
    val photoCount: Int,
    val recipientCount: Int,
    val sentCount: Int,
    val open: Boolean,
    val coverPhotoId: String?,
    val createdAt: String?,
) {
    companion object {
        /**
         * Only `id` is required: getString throws when it is absent, and GroupListResponse.parse
         * then drops that row. Missing counts become 0 and `open` false; a missing or JSON-null
         * cover or timestamp becomes null.
         */
        fun fromJson(o: JSONObject): GroupListRow = GroupListRow(
            id = o.getString("id"),
            code = o.optString("code", ""),
            seqNo = o.optInt("seq_no", 0),
            photoCount = o.optInt("photo_count", 0),
            recipientCount = o.optInt("recipient_count", 0),
            sentCount = o.optInt("sent_count", 0),
            open = o.optBoolean("open", false),
            coverPhotoId = if (o.has("cover_photo_id") && !o.isNull("cover_photo_id"))
                o.getString("cover_photo_id") else null,
            createdAt = if (o.has("created_at") && !o.isNull("created_at"))
                o.getString("created_at") else null,
        )
    }
}
