package com.soltelix.labscapture

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/**
 * Shuts the executor down when the capture UI leaves composition.
 */
class CameraScreenCameraScreenLambdaLambdaInlinedOnDisposeClosure13x12x1(
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        executor.shutdown()
    }
}
