package com.soltelix.labscapture

/**
 * One family spot request: the faces of one photo to be spotted.
 *
 * @param destination where the request is sent
 * @param clientRequestId the caller's identifier for this request
 */
data class FamilySpotRequest(
    val destination: String,
    val clientRequestId: String,
    val faces: List<FamilyFace>
)
