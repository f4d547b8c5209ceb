package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONObject

/** One face in a family, with the member it belongs to. */
data class FamilyFace(
    val faceKey: String,
    val detectionId: String? = null,
    val point: FamilyPoint? = null,
    val member: FamilyMember,
    /**
     * The spot id this face replaces when the guest re-assigned it;
     * null when the face adds a new spot.
     */
    val replacesSpotId: String? = null,
) {
    /**
     * face_key and member are always written. detection_id, point and replaces_spot_id are left
     * out when null instead of written as JSON null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("face_key", faceKey)
        .put("member", member.toJson())
        .also { if (detectionId != null) it.put("detection_id", detectionId) }
        .also { if (point != null) it.put("point", point.toJson()) }
        // Only emitted when set.
        .also { if (replacesSpotId != null) it.put("replaces_spot_id", replacesSpotId) }

    /**
     * Parsing is lenient: a missing face_key becomes "", and a missing member is parsed from an
     * empty object.
     */
    companion object {
        /** A missing or empty replaces_spot_id reads as null. */
        fun fromJson(o: JSONObject): FamilyFace = FamilyFace(
            faceKey = o.optString("face_key"),
            detectionId = if (o.has("detection_id") && !o.isNull("detection_id")) o.optString("detection_id").ifEmpty { null } else null,
            point = o.optJSONObject("point")?.let { FamilyPoint.fromJson(it) },
            member = FamilyMember.fromJson(o.optJSONObject("member") ?: JSONObject()),
            replacesSpotId = if (o.has("replaces_spot_id") && !o.isNull("replaces_spot_id")) o.optString("replaces_spot_id").ifEmpty { null } else null,
        )

        /**
         * Blank text, or text that is not a JSON array, yields an empty list rather than throwing.
         */
        fun listFromJson(text: String): List<FamilyFace> {
            if (text.isBlank()) return emptyList()
            val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
            val out = mutableListOf<FamilyFace>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects or fail to parse are skipped, so the result can be
                // shorter than the array.
                runCatching { fromJson(arr.getJSONObject(i)) }.getOrNull()?.let { out += it }
            }
            return out
        }

        /**
         * Output is the array form that listFromJson reads back.
         */
        fun listToJson(faces: List<FamilyFace>): String =
            JSONArray().also { arr -> faces.forEach { arr.put(it.toJson()) } }.toString()
    }
}
