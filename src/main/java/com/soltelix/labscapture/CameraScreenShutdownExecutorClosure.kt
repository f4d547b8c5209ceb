package com.soltelix.labscapture

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/**
 * Shuts the executor down when the capture UI leaves composition.
 */
class CameraScreenShutdownExecutorClosure(
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // Accepts no new tasks; a capture callback already queued still runs.
        executor.shutdown()
    }
}
