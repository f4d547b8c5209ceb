package com.soltelix.labscapture

import org.json.JSONObject

/** One entry of the roll, stored as JSON. */
data class RollItem(
    val id: String,
    val dateMillis: Long,
    val spots: Int = 0,
    val name: String? = null,
    val folderId: String? = null,
    val folderName: String? = null,
    // When the shot was taken, and the group it was filed under.
    val shotAtMillis: Long? = null,
    val groupId: String? = null,
    val groupToken: String? = null,
    val groupSeq: Int? = null,
    val groupOpenedAt: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("date", dateMillis)
        put("spots", spots)
        name?.let { put("name", it) }
        folderId?.let { put("folderId", it) }
        folderName?.let { put("folderName", it) }
        shotAtMillis?.let { put("shotAt", it) }
        groupId?.let { put("groupId", it) }
        groupToken?.let { put("groupToken", it) }
        groupSeq?.let { put("groupSeq", it) }
        groupOpenedAt?.let { put("groupOpenedAt", it) }
    }

    companion object {
        fun fromJson(o: JSONObject) = RollItem(
            id = o.optString("id"),
            dateMillis = o.optLong("date"),
            spots = o.optInt("spots"),
            name = if (o.has("name") && !o.isNull("name")) o.getString("name") else null,
            folderId = if (o.has("folderId") && !o.isNull("folderId")) o.getString("folderId") else null,
            folderName = if (o.has("folderName") && !o.isNull("folderName")) o.getString("folderName") else null,
            shotAtMillis = if (o.has("shotAt") && !o.isNull("shotAt")) o.getLong("shotAt") else null,
            groupId = o.optStringOrNull("groupId"),
            groupToken = o.optStringOrNull("groupToken"),
            groupSeq = if (o.has("groupSeq") && !o.isNull("groupSeq")) o.getInt("groupSeq") else null,
            groupOpenedAt = o.optStringOrNull("groupOpenedAt"),
        )
    }
}
