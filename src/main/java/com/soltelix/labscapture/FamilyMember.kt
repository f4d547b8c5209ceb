/*
 * Round-trips a family member choice, a kind string with an optional person id, through JSON; kind
 * is not checked against the constants below.
 */
package com.soltelix.labscapture

import org.json.JSONObject

data class FamilyMember(val kind: String, val personId: String? = null) {
    fun toJson(): JSONObject {
        val obj = JSONObject().put("kind", kind)
        // A null id leaves the key out, so fromJson finds no person_id and gives back null.
        if (personId != null) {
            obj.put("person_id", personId)
        }
        return obj
    }

    companion object {
        const val PERSON = "person"
        const val NEW = "new"
        const val UNSURE = "unsure"

        fun fromJson(o: JSONObject): FamilyMember =
            FamilyMember(
                kind = o.optString("kind"),
                personId = if (o.has("person_id") && !o.isNull("person_id")) {
                    // An empty id string also becomes null, and a missing kind reads as an empty
                    // string.
                    o.optString("person_id").takeIf { it.isNotEmpty() }
                } else null,
            )
    }
}
