/*
 * Parses a roster response into an optional household id, the members decoded one by one through
 * FamilyRosterMember.fromJson, and a full flag that reads false when missing.
 */
package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONObject

data class FamilyRosterResponse(
    val householdId: String?,
    val members: List<FamilyRosterMember>,
    val full: Boolean,
) {
    companion object {
        fun fromJson(o: JSONObject): FamilyRosterResponse {
            val arr = o.optJSONArray("members") ?: JSONArray()
            return FamilyRosterResponse(
                householdId = if (o.isNull("household_id")) null else o.optString("household_id").takeIf { it.isNotEmpty() },
                members = (0 until arr.length()).map { FamilyRosterMember.fromJson(arr.getJSONObject(it)) },
                full = o.optBoolean("full"),
            )
        }
    }
}
