package com.soltelix.labscapture

import org.json.JSONException
import org.json.JSONObject

/** Builds the print-job request body. */
object PrintJobBody {
    /**
     * @param requestId carried in the body as `request_id`.
     * @param station added only when not null.
     */
    @Throws(JSONException::class)
    fun build(
        eventId: String,
        photoId: String,
        copies: Int,
        branded: Boolean,
        requestId: String,
        station: String?,
    ): JSONObject {
        // put returns the same object, so the chained calls all fill one body.
        val body = JSONObject()
            .put("event_id", eventId)
            .put("photo_id", photoId)
            .put("copies", copies)
            .put("branded", branded)
            .put("request_id", requestId)
        // A null station leaves the key out rather than sending JSON null.
        if (station != null) body.put("station", station)
        return body
    }
}
