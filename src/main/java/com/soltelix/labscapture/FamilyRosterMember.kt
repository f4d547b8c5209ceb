/*
 * Parses one roster entry from JSON into a person id, an optional first name and thumbnail URL, a
 * contact flag and the strings listed under suggested_for.
 */
package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONObject

data class FamilyRosterMember(
    val personId: String,
    val firstName: String?,
    val thumbUrl: String?,
    val isContact: Boolean,
    val suggestedFor: List<String> = emptyList(),
) {
    companion object {
        fun fromJson(o: JSONObject): FamilyRosterMember {
            // A missing suggested_for array gives an empty list instead of an error.
            val suggested = o.optJSONArray("suggested_for") ?: JSONArray()
            return FamilyRosterMember(
                personId = o.optString("person_id"),
                firstName = if (o.has("first_name") && !o.isNull("first_name")) o.optString("first_name").takeIf { it.isNotEmpty() } else null,
                thumbUrl = o.optString("thumb_url").takeIf { it.isNotEmpty() },
                isContact = o.optBoolean("is_contact"),
                suggestedFor = (0 until suggested.length()).map { suggested.getString(it) },
            )
        }
    }
}
