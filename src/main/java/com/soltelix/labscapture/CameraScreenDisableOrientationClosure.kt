package com.soltelix.labscapture

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disables the orientation listener when the capture UI leaves composition.
 */
class CameraScreenDisableOrientationClosure(
    private val listener: CameraScreenTrackOrientationClosure,
) : DisposableEffectResult {
    override fun dispose() {
        // Stops sensor callbacks once the screen is gone.
        listener.disable()
    }
}
