package com.soltelix.labscapture

import org.json.JSONObject

/**
 * Where in the photo stream a group leg begins: the photo it starts from,
 * optionally with the group it belongs to, its token, sequence number and
 * opening time.
 */
data class GroupFrom(
    val photoId: String,
    val groupId: String?,
    val token: String? = null,
    val seq: Int? = null,
    val openedAt: String? = null,
) {
    fun toJson(): JSONObject {
        // photoId is always written. Each optional field is left out when null rather than stored
        // as JSON null.
        val o = JSONObject().apply { put("photoId", photoId) }
        groupId?.let { o.put("groupId", it) }
        token?.let { o.put("token", it) }
        seq?.let { o.put("seq", it) }
        openedAt?.let { o.put("openedAt", it) }
        return o
    }

    companion object {
        /**
         * A missing key and an explicit JSON null both read back as null. A missing photoId throws
         * JSONException.
         */
        fun fromJson(o: JSONObject): GroupFrom = GroupFrom(
            photoId = o.getString("photoId"),
            groupId = if (o.has("groupId") && !o.isNull("groupId")) o.getString("groupId") else null,
            token = if (o.has("token") && !o.isNull("token")) o.getString("token") else null,
            seq = if (o.has("seq") && !o.isNull("seq")) o.getInt("seq") else null,
            openedAt = if (o.has("openedAt") && !o.isNull("openedAt")) o.getString("openedAt") else null,
        )
    }
}
