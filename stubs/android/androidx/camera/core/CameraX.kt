// Stand-in for CameraX core (androidx.camera:camera-core needs the phone's camera hardware): only the
// members the app calls. The stand-in phone has one back camera; a picture taken while ImageCapture is
// bound is a real JPEG it draws (a 4:3 frame, upright as the phone is held, numbered and stamped with
// the lens and the time) and hands to the callback on the executor named.
package androidx.camera.core

import android.media.Image
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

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

/** What the camera is bound to; the provider sets [boundLens] while a use case is bound. */
abstract class UseCase {
    @Volatile var boundLens: CameraSelector? = null
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build() = Preview()
    }
}

class ImageCapture private constructor() : UseCase() {
    var targetRotation: Int = 0

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    /** Takes one picture: the callback gets it on [executor], or an error when nothing is bound. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val lens = boundLens
        val rotation = targetRotation
        executor.execute {
            if (lens == null) callback.onError(ImageCaptureException("Not bound to a valid Camera"))
            else callback.onCaptureSuccess(ImageProxy(null, ImageInfo(0), frame(lens, rotation)))
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        private val shots = AtomicInteger()

        /** A 1600x1200 frame, turned upright for a phone held at [rotation] (Surface.ROTATION_*). */
        private fun frame(lens: CameraSelector, rotation: Int): ByteArray {
            val landscape = rotation == 1 || rotation == 3
            val image = BufferedImage(if (landscape) 1600 else 1200, if (landscape) 1200 else 1600, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                paint = GradientPaint(0f, 0f, Color(0x0D, 0xA6, 0xB5), image.width.toFloat(), image.height.toFloat(), Color(0x1C, 0x26, 0x2E))
                fillRect(0, 0, image.width, image.height)
                color = Color.WHITE
                font = Font(Font.SANS_SERIF, Font.BOLD, 96)
                drawString("#${shots.incrementAndGet()}", 80, 200)
                font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
                val side = if (lens.lensFacing == CameraSelector.LENS_FACING_BACK) "back" else "front"
                drawString("$side lens, ${java.time.LocalTime.now().withNano(0)}", 80, 300)
                dispose()
            }
            return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }
    }
}

class ImageAnalysis {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}
