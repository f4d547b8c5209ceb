package com.soltelix.labscapture

import org.json.JSONObject

/** One spot row as listed by the server. Optional fields that are absent,
 *  null or empty read as null. */
data class ServerSpotDto(
    val spotId: String,
    /** null when the spot has no display name. */
    val displayName: String?,
    /** Learning state name as sent by the server. */
    val state: String,
    val consented: Boolean,
    /** The person id for this spot; null when absent. */
    val personId: String? = null,
    /** The masked destination label; null when absent or blank. */
    val destinationMasked: String? = null,
    /** Whether biometric confirmation applies to this spot; false when absent. */
    val biometric: Boolean = false,
) {
    /**
     * fromJson never throws on missing fields: spot_id and state fall back to empty strings and
     * consented to false.
     */
    companion object {
        /** Parse one object of the spots array. */
        fun fromJson(o: JSONObject): ServerSpotDto = ServerSpotDto(
            spotId = o.optString("spot_id"),
            displayName = if (o.isNull("display_name")) null
            else o.optString("display_name").ifEmpty { null },
            state = o.optString("state"),
            consented = o.optBoolean("consented"),
            // Optional field: absent or null → null.
            personId = if (o.has("person_id") && !o.isNull("person_id")) {
                // An empty string also reads as null, so callers never see "" for the person id.
                o.optString("person_id").ifEmpty { null }
            } else null,
            // Optional field: absent or null → null.
            destinationMasked = if (o.has("destination_masked") &&
                !o.isNull("destination_masked")) {
                // An empty string also reads as null, the same as person_id.
                o.optString("destination_masked").ifEmpty { null }
            } else null,
            // `optBoolean` falls back to false when the field is missing.
            biometric = o.optBoolean("biometric"),
        )
    }
}
