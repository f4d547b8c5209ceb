package com.soltelix.labscapture

/**
 * One face this phone's detector found: its box in image pixels, the distance between the eyes
 * and the head's yaw, roll and pitch in degrees, each null when the detector could not tell.
 */
data class DetectedFace(
    val box: FaceBox,
    val interEyePx: Float?,
    val yawDegrees: Float?,
    val rollDegrees: Float?,
    val pitchDegrees: Float?,
)
