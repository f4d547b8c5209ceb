package com.soltelix.labscapture

/**
 * Only exactly zero counts; any other scale, slowed or sped up, still animates.
 */
object MotionPreference {
    /** "No animation" developer mode sets the ANDROID animator scale to zero. */
    fun reduceMotionEnabled(animatorDurationScale: Float): Boolean = animatorDurationScale == 0f
}
