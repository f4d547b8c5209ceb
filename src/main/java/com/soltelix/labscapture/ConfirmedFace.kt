package com.soltelix.labscapture

import org.json.JSONObject

/**
 * One confirmed-face outcome as read from JSON: "spotted", "already" or
 * "moved". A missing or null spot_id reads as "".
 */
data class ConfirmedFace(
    val faceKey: String,
    val detectionId: String,
    val spotId: String,
    val personId: String,
    val outcome: String,
) {
    companion object {
        const val SPOTTED = "spotted"
        const val ALREADY = "already"
        const val MOVED = "moved"

        /**
         * optString turns a JSON null into the text "null", so spot_id is checked first to read
         * null as ""; other keys read "" only when missing.
         */
        fun fromJson(o: JSONObject) = ConfirmedFace(
            faceKey = o.optString("face_key"),
            detectionId = o.optString("detection_id"),
            spotId = if (o.has("spot_id") && !o.isNull("spot_id")) o.optString("spot_id") else "",
            personId = o.optString("person_id"),
            outcome = o.optString("outcome"),
        )
    }
}
