package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONObject

/**
 * The faces found on one photo: the photo's pixel size, whether it was looked at, and the
 * boxes, in that pixel space.
 *
 * [image] is the size every [ServerFaceDto] box is measured against.
 *
 * [isGuestReference] says whether this photo is one of the guest's own reference photos.
 */
data class PhotoFacesDto(
    val image: PhotoSize,
    val looked: Boolean,
    val faces: List<ServerFaceDto>,
    /**
     * Absent or null in the JSON gives null here, meaning "not told", not "no".
     */
    val isGuestReference: Boolean? = null,
) {
    companion object {
        fun fromJson(o: JSONObject): PhotoFacesDto {
            // Without an "image" object the size is 0 by 0. With one, a missing or non-numeric
            // width or height reads as NaN, since optDouble defaults to NaN.
            val image = o.optJSONObject("image")
            // No "faces" array means no faces. An element that is not an object makes
            // getJSONObject throw.
            val arr = o.optJSONArray("faces") ?: JSONArray()
            return PhotoFacesDto(
                image = PhotoSize(
                    width = (image?.optDouble("width") ?: 0.0).toFloat(),
                    height = (image?.optDouble("height") ?: 0.0).toFloat(),
                ),
                looked = o.optBoolean("looked"),
                faces = (0 until arr.length()).map { ServerFaceDto.fromJson(arr.getJSONObject(it)) },
                isGuestReference =
                    if (o.has("is_guest_reference") && !o.isNull("is_guest_reference"))
                        o.optBoolean("is_guest_reference")
                    else null,
            )
        }
    }
}
