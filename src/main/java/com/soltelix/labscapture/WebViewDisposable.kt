/*
 * Tears down the shared WebView when its Compose effect leaves, then clears the shared reference
 * so nothing reuses the destroyed view.
 */
package com.soltelix.labscapture

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** Synchronous WebView destruction: stop + destroy on dispose, then forget the view. */
internal class WebViewDisposable(
    private val web: MutableState<WebView?>,
    @Suppress("UNUSED_PARAMETER") private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        web.value?.let { wv ->
            runCatching {
                wv.stopLoading()
                wv.destroy()
            }
        }
        // Cleared even if stopLoading or destroy throws, since runCatching swallows the failure.
        web.value = null
    }
}
