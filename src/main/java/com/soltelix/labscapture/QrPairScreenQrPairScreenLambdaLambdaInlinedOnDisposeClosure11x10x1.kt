package com.soltelix.labscapture

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

class QrPairScreenQrPairScreenLambdaLambdaInlinedOnDisposeClosure11x10x1(
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        executor.shutdown()
    }
}
