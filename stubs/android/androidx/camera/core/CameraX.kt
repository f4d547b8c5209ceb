// Stand-in for CameraX core (androidx.camera:camera-core needs the phone's camera hardware): only the
// members the app calls. The stand-in phone has one back camera.
package androidx.camera.core

import android.media.Image

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
    }
}

class ImageInfo(val rotationDegrees: Int)

/** One camera frame: a JPEG capture (planes[0] holds the bytes) or an analysis frame ([image]). */
open class ImageProxy(
    val image: Image?,
    val imageInfo: ImageInfo,
    private val jpeg: ByteArray? = null,
) : AutoCloseable {
    class PlaneProxy(val buffer: java.nio.ByteBuffer)

    val planes: Array<PlaneProxy>
        get() = jpeg?.let { arrayOf(PlaneProxy(java.nio.ByteBuffer.wrap(it))) } ?: emptyArray()

    override fun close() {
        image?.close()
    }
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ImageCapture {
    var targetRotation: Int = 0

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }
}

class ImageAnalysis {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}
