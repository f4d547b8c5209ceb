/*
 * Holds one event photo and round-trips it through JSON for persistence. toJson writes snake_case
 * keys and fromJson reads the same keys back, returning null when id, thumb_path or web_path
 * cannot be read. Other members fall back to null, an empty string, false or zero. The four
 * trailing optional members are left out of the output when null and decode back to null when
 * their keys are absent, so a round trip keeps them null.
 */
package com.soltelix.labscapture

import org.json.JSONObject

/**
 * One photo within an event.
 *
 * `uploader` may be null when no label is available.
 */
data class EventPhoto(
    val id: String,
    val createdAt: String,
    val takenAt: String?,
    val folderId: String?,
    val folderName: String?,
    val uploader: String?,
    val isMine: Boolean,
    val spotCount: Int,
    val width: Int?,
    val height: Int?,
    val thumbPath: String,
    val webPath: String,
    val version: Int? = null,
    val highlighted: Boolean? = null,
    val groupId: String? = null,
    val uploadedByThisDevice: Boolean? = null,
) {
    /**
     * The persistence form: snake_case member names, nullable core members
     * written as JSON null, and the optional trailing members omitted when
     * null. Self-consistent with [fromJson].
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("created_at", createdAt)
        // Writing JSONObject.NULL keeps the key present with an explicit null, whereas passing a
        // Kotlin null to put would remove the key.
        put("taken_at", takenAt ?: JSONObject.NULL)
        put("folder_id", folderId ?: JSONObject.NULL)
        put("folder_name", folderName ?: JSONObject.NULL)
        put("uploader", uploader ?: JSONObject.NULL)
        put("is_mine", isMine)
        put("spot_count", spotCount)
        // fromJson checks has and isNull before optInt, so a JSON null here decodes back to null
        // rather than to optInt's default of 0.
        put("width", width ?: JSONObject.NULL)
        put("height", height ?: JSONObject.NULL)
        put("thumb_path", thumbPath)
        put("web_path", webPath)
        // For example, a photo with version = null writes no "version" key, and fromJson's has
        // check then restores version as null.
        version?.let { put("version", it) }
        highlighted?.let { put("highlighted", it) }
        groupId?.let { put("group_id", it) }
        uploadedByThisDevice?.let { put("uploaded_by_this_device", it) }
    }

    companion object {
        /** Returns null when id or a media path is missing. */
        fun fromJson(o: JSONObject): EventPhoto? {
            // If any one of these three keys cannot be read, the whole photo decodes to null.
            val id = o.str("id") ?: return null
            val thumb = o.str("thumb_path") ?: return null
            val web = o.str("web_path") ?: return null
            // Absent values fall back as follows: created_at to an empty string, is_mine to false,
            // and spot_count to 0.
            return EventPhoto(
                id = id,
                createdAt = o.str("created_at") ?: "",
                takenAt = o.str("taken_at"),
                folderId = o.str("folder_id"),
                folderName = o.str("folder_name"),
                uploader = o.str("uploader"),
                isMine = o.optBoolean("is_mine", false),
                spotCount = o.optInt("spot_count", 0),
                width = if (o.has("width") && !o.isNull("width")) o.optInt("width") else null,
                height = if (o.has("height") && !o.isNull("height")) o.optInt("height") else null,
                thumbPath = thumb,
                webPath = web,
                version = if (o.has("version") && !o.isNull("version")) o.optInt("version") else null,
                highlighted = if (o.has("highlighted") && !o.isNull("highlighted")) o.optBoolean("highlighted") else null,
                groupId = o.str("group_id"),
                uploadedByThisDevice = if (o.has("uploaded_by_this_device") && !o.isNull("uploaded_by_this_device")) o.optBoolean("uploaded_by_this_device") else null,
            )
        }
    }
}
