/*
 * Shuts down the given executor when the Compose effect that owns it is disposed.
 */
package com.soltelix.labscapture

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

class QrPairScreenShutdownExecutorClosure(
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        executor.shutdown()
    }
}
