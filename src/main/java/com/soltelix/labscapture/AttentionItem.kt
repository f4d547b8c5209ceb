/*
 * Turns one attention row into a JSONObject and back. toJson stores the kind by its enum name and
 * the time under "at", and fromJson reads the same keys, so renaming an AttentionKind constant
 * makes saved rows of that kind come back as null.
 */
package com.soltelix.labscapture

import org.json.JSONException
import org.json.JSONObject

/**
 * One thing that happened that the user may want to act on.
 */
data class AttentionItem(
    val key: String,
    val kind: AttentionKind,
    val text: String,
    val eventId: String? = null,
    val photoId: String? = null,
    val raisedAtMillis: Long = 0,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("key", key)
        put("kind", kind.name)
        put("text", text)
        // Null ids are left out rather than written, and fromJson reads a missing or JSON-null id
        // back as null.
        if (eventId != null) put("eventId", eventId)
        if (photoId != null) put("photoId", photoId)
        put("at", raisedAtMillis)
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): AttentionItem? {
            // An unknown kind or an empty key drops the row.
            val kind = runCatching { AttentionKind.valueOf(o.optString("kind")) }.getOrNull()
                ?: return null
            val key = o.optString("key").ifEmpty { return null }
            // A missing "at" reads as 0 through optLong, the same as the default.
            return AttentionItem(
                key = key,
                kind = kind,
                text = o.optString("text"),
                eventId = o.takeIf { it.has("eventId") && !it.isNull("eventId") }?.getString("eventId"),
                photoId = o.takeIf { it.has("photoId") && !it.isNull("photoId") }?.getString("photoId"),
                raisedAtMillis = o.optLong("at"),
            )
        }
    }
}
