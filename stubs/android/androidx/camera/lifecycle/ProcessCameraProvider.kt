// Stand-in for CameraX's ProcessCameraProvider (camera-lifecycle needs the phone's camera service):
// answers which lenses the stand-in phone has (one back camera) and binds use cases to one of them.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    private val bound = ArrayList<UseCase>()

    fun hasCamera(selector: CameraSelector): Boolean = selector.lensFacing == CameraSelector.LENS_FACING_BACK

    /** Binds [useCases] to the lens [selector] picks; a lens the phone lacks is refused. */
    @Suppress("UNUSED_PARAMETER")
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        require(hasCamera(selector)) { "No available camera can be found" }
        useCases.forEach { it.boundLens = selector; bound += it }
    }

    fun unbindAll() {
        bound.forEach { it.boundLens = null }
        bound.clear()
    }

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
