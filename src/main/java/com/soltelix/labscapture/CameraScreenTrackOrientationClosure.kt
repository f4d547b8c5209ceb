package com.soltelix.labscapture

import android.content.Context
import android.view.OrientationEventListener
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableIntState

/**
 * Tracks the device orientation. Each new quarter-turn bucket is stored in [deviceAngle], and [imageCapture]'s
 * target rotation is updated to match it.
 */
class CameraScreenTrackOrientationClosure internal constructor(
    context: Context,
    private val imageCapture: ImageCapture,
    private val deviceAngle: MutableIntState,
) : OrientationEventListener(context) {

    /**
     * Snaps the raw angle with [CaptureOrientation.normalizedAngle]. Unknown angles and unchanged buckets are
     * ignored.
     */
    override fun onOrientationChanged(orientation: Int) {
        // Null means the angle could not be placed in a bucket, and it is dropped.
        val roll = CaptureOrientation.normalizedAngle(orientation) ?: return
        // Repeated readings inside the same quarter-turn cause no state write and no
        // recomposition.
        if (roll == deviceAngle.intValue) return
        deviceAngle.intValue = roll
        // The rotation is set before the next shot, so the saved JPEG matches how the phone is
        // held.
        imageCapture.targetRotation = CaptureOrientation.surfaceRotation(roll)
    }
}
