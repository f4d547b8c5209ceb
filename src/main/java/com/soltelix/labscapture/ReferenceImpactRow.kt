package com.soltelix.labscapture

import org.json.JSONObject

/**
 * One person the reference would touch, as reported by the backend.
 * [onlyReference] marks a person for whom this is the only reference.
 */
data class ReferenceImpactRow(
    val personId: String,
    val label: String,
    val onlyReference: Boolean
) {
    companion object {
        /**
         * The opt getters return defaults for missing keys, so malformed rows never throw.
         */
        fun fromJson(o: JSONObject): ReferenceImpactRow = ReferenceImpactRow(
            personId = o.optString("person_id"),
            label = o.optString("label"),
            onlyReference = o.optBoolean("only_reference")
        )
    }
}
