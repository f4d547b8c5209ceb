package com.soltelix.labscapture

import org.json.JSONObject

/** One face-match suggestion row from the server. Optional string fields that
 *  are absent, null or empty read as null. */
data class ServerSuggestionDto(
    val suggestionId: String,
    /** null when absent. */
    val personId: String?,
    /** null when absent. */
    val displayName: String?,
    /** The masked destination label; null when absent. */
    val destinationMasked: String?,
    /** Match confidence; 0.0 when absent. */
    val confidence: Double,
) {
    /**
     * suggestion_id falls back to an empty string when absent, and confidence falls back to 0.0
     * when absent or non-numeric.
     */
    companion object {
        /**
         * Absent, JSON null and empty all collapse to null, so each field has one "unknown" value.
         */
        private fun str(o: JSONObject, k: String): String? =
            if (o.has(k) && !o.isNull(k)) o.optString(k).ifEmpty { null } else null

        /** Parse one entry of the suggestions array. */
        fun fromJson(o: JSONObject): ServerSuggestionDto = ServerSuggestionDto(
            suggestionId = o.optString("suggestion_id"),
            personId = str(o, "person_id"),
            displayName = str(o, "display_name"),
            destinationMasked = str(o, "destination_masked"),
            confidence = o.optDouble("confidence", 0.0),
        )
    }
}
