// Stand-in for CameraX's ProcessCameraProvider (camera-lifecycle needs the phone's camera service):
// answers which lenses the stand-in phone has (one back camera).
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    fun hasCamera(selector: CameraSelector): Boolean = selector.lensFacing == CameraSelector.LENS_FACING_BACK

    /** The provider, ready at once: listeners run on the executor they name. */
    class Future internal constructor(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get(): ProcessCameraProvider = provider
    }

    companion object {
        private val instance = ProcessCameraProvider()
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): Future = Future(instance)
    }
}
