package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parsed answer from the family spot call.
 *
 * [galleryTokenPresent] comes from the response's `gallery_token_present` flag.
 * [householdId] is the household the answer is for, and [spots] are the
 * confirmed faces.
 */
data class FamilySpotResponse(
    val householdId: String,
    val galleryTokenPresent: Boolean,
    val spots: List<ConfirmedFace>,
) {
    companion object {
        /**
         * Absent keys fall back to org.json's opt defaults, so only a non-object entry inside
         * spots makes getJSONObject throw.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): FamilySpotResponse {
            // A missing or null "spots" array becomes an empty list instead of an error.
            val arr = o.optJSONArray("spots") ?: JSONArray()
            return FamilySpotResponse(
                householdId = o.optString("household_id"),
                galleryTokenPresent = o.optBoolean("gallery_token_present"),
                spots = (0 until arr.length()).map { ConfirmedFace.fromJson(arr.getJSONObject(it)) },
            )
        }
    }
}
