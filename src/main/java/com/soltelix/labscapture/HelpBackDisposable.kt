package com.soltelix.labscapture

import androidx.compose.runtime.DisposableEffectResult

/** Clears the tab-layer back handler on dispose. */
internal class HelpBackDisposable(private val back: HelpBack) : DisposableEffectResult {
    override fun dispose() {
        // Nulling the handler stops a disposed tab from still taking back presses.
        back.handler = null
    }
}
