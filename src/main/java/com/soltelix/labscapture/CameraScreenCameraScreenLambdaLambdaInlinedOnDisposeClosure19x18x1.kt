package com.soltelix.labscapture

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disables the orientation listener when the capture UI leaves composition.
 */
class CameraScreenCameraScreenLambdaLambdaInlinedOnDisposeClosure19x18x1(
    private val listener: CameraScreenCameraScreenListenerClosure2x1x1,
) : DisposableEffectResult {
    override fun dispose() {
        listener.disable()
    }
}
