// Stand-in for ML Kit's InputImage (ML Kit runs its models in the phone's native libraries): holds the
// picture the detectors read, as a Bitmap or as a camera frame's luminance plane.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image

class InputImage private constructor(
    val bitmap: Bitmap?,
    val mediaImage: Image?,
    val rotationDegrees: Int,
) {
    companion object {
        /**
         * Any rotation is kept here, while ML Kit throws unless it is 0, 90, 180 or 270.
         */
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, null, rotationDegrees)
        @JvmStatic fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(null, image, rotationDegrees)
    }
}
