package com.soltelix.labscapture

import org.json.JSONObject

/**
 * The data.answer body of the star round-trip, parsed with org.json. Both fields
 * are required; a malformed body gives null.
 */
data class HighlightAnswer(val photoId: String, val highlighted: Boolean) {
    companion object {
        /** null when the body is malformed or a field is missing, null or empty. */
        fun parse(body: String): HighlightAnswer? = runCatching {
            // Each return null here exits parse itself, because runCatching is inline. Any
            // org.json throw also ends as null.
            val o = JSONObject(body)
            // A JSON null is refused here rather than handed to getString.
            if (!o.has("photo_id") || o.isNull("photo_id")) return null
            if (!o.has("highlighted") || o.isNull("highlighted")) return null
            val id = o.getString("photo_id")
            if (id.isEmpty()) return null
            HighlightAnswer(photoId = id, highlighted = o.getBoolean("highlighted"))
        }.getOrNull()
    }
}
