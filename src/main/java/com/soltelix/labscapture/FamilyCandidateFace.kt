package com.soltelix.labscapture

import android.graphics.Bitmap

/**
 * One face of a photo that the guest may spot.
 *
 * [faceKey] identifies the face inside the source photo.
 * [existingSpot] is the spot already made for that same face, when one
 * exists. [thumb] may be null.
 */
data class FamilyCandidateFace(
    val faceKey: String,
    val detectionId: String? = null,
    val point: FamilyPoint? = null,
    val thumb: Bitmap?,
    val existingSpot: ServerSpotDto? = null,
)
