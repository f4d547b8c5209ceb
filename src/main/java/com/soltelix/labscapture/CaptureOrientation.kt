package com.soltelix.labscapture

/**
 * Maps the orientation listener's raw angle to quarter-turn buckets. From a bucket it derives the ImageCapture /
 * Surface rotation constant and how the capture guide is presented.
 */
object CaptureOrientation {

    /** Snaps a raw listener angle to 0, 90, 180 or 270; a negative (unknown) angle gives null. */
    fun normalizedAngle(raw: Int): Int? {
        if (raw < 0) return null
        // Nearest quarter turn, halves rounding up: 44 snaps to 0, 45 to 90.
        val quarters = Math.round(raw / 90.0f)
        // 315 and above round to 4 quarters, which wraps to 0.
        return (quarters % 4 + 4) % 4 * 90
    }

    /** Surface.ROTATION_* value (0..3) for the snapped device angle; the device angle and the rotation run opposite ways. */
    fun surfaceRotation(deviceAngle: Int): Int =
        when (normalizedAngle(deviceAngle)) {
            90 -> 3
            180 -> 2
            270 -> 1
            else -> 0
        }

    /** Guide presentation for the device angle: landscape artwork when turned sideways, rotated back against the turn. */
    fun guide(deviceAngle: Int): Guide {
        val angle = normalizedAngle(deviceAngle) ?: 0
        // The turn is undone: 90 gives 270, 270 gives 90; an unknown angle acts as 0.
        return Guide(angle == 90 || angle == 270, ((-angle % 360 + 360) % 360).toFloat())
    }

    /** True when the guide is rotated a quarter turn, so width and height swap. */
    fun swapsFrame(guide: Guide): Boolean =
        guide.rotationDegrees == 90.0f || guide.rotationDegrees == 270.0f

    data class Guide(val usesLandscapeArtwork: Boolean, val rotationDegrees: Float)
}
