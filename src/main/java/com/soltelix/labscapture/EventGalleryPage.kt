package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One page of the shared gallery.
 *
 * @property total photos in the event, mine included.
 * @property mine  ... of which this uploader's.
 * @property nextCursor opaque cursor, or null on the last page.
 */
data class EventGalleryPage(
    val total: Int,
    val mine: Int,
    val photos: List<EventPhoto>,
    val nextCursor: String?,
) {
    /** The wire representation of this page. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("total", total)
        put("mine", mine)
        put("photos", JSONArray().apply { photos.forEach { put(it.toJson()) } })
        // Explicit JSON null; parse's str() reads it back as null.
        put("next_cursor", nextCursor ?: JSONObject.NULL)
    }

    companion object {
        /** @throws JSONException on malformed JSON. */
        fun parse(body: String): EventGalleryPage {
            val root = JSONObject(body)
            val photosJson = root.optJSONArray("photos") ?: JSONArray()
            // Non-object entries come back null and are skipped instead of failing the page.
            val photos = List(photosJson.length()) { photosJson.optJSONObject(it) }
                .mapNotNull { it?.let(EventPhoto::fromJson) }
            // A missing total falls back to this page's count: 3 photos and no "total" gives 3.
            return EventGalleryPage(
                total = root.optInt("total", photos.size),
                mine = root.optInt("mine", 0),
                photos = photos,
                nextCursor = root.str("next_cursor"),
            )
        }
    }
}
