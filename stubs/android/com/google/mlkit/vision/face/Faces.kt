// Stand-in for ML Kit face detection (not served, and its model runs in the phone's native libraries).
// A plain stand-in: it finds no faces, so the app falls back to the server's faces and the operator's tap.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
    }
}

class FaceLandmark(val position: PointF) {
    companion object {
        const val LEFT_EYE = 4
        const val RIGHT_EYE = 10
    }
}

class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    private val landmarks: Map<Int, FaceLandmark> = emptyMap(),
) {
    fun getLandmark(type: Int): FaceLandmark? = landmarks[type]
}

class FaceDetector internal constructor() : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())
    override fun close() {}
}

object FaceDetection {
    @JvmStatic fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
