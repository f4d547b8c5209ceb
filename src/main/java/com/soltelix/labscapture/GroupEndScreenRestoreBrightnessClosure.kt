package com.soltelix.labscapture

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

/** Restores the window brightness to its earlier value on dispose. */
class GroupEndScreenRestoreBrightnessClosure(
    private val window: Window?,
    private val before: Float
) : DisposableEffectResult {
    override fun dispose() {
        window?.let { w ->
            val params = w.attributes
            params.screenBrightness = before
            w.attributes = params
        }
    }
}
