/*
 * Builds ServerFaceDto values from server JSON and fills in defaults where fields are absent
 * instead of throwing.
 */
package com.soltelix.labscapture

import org.json.JSONObject

/** A detected face as the server returns it, with its grade, score and optional spot and suggestion. */
data class ServerFaceDto(
    val detectionId: String,
    val box: FaceBox,
    val grade: String,
    val score: Int,
    val spot: ServerSpotDto?,
    val suggestion: ServerSuggestionDto? = null
) {
    companion object {
        fun fromJson(o: JSONObject): ServerFaceDto {
            // When "box" is absent, the null-safe chain gives every coordinate 0f.
            val b = o.optJSONObject("box"); val s = o.optJSONObject("spot"); val g = o.optJSONObject("suggestion")
            // Absent "detection_id" and "grade" read as empty strings and an absent "score" as 0.
            // Spot and suggestion stay null when missing or sent as an empty object {}.
            return ServerFaceDto(o.optString("detection_id"),
                FaceBox(b?.optDouble("x")?.toFloat() ?: 0f, b?.optDouble("y")?.toFloat() ?: 0f, b?.optDouble("w")?.toFloat() ?: 0f, b?.optDouble("h")?.toFloat() ?: 0f),
                o.optString("grade"), o.optInt("score"),
                if (s != null && s.length() != 0) ServerSpotDto.fromJson(s) else null,
                if (g != null && g.length() != 0) ServerSuggestionDto.fromJson(g) else null)
        }
    }
}
