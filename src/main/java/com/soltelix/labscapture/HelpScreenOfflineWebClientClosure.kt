/*
 * A help-screen WebViewClient that delegates each decision to helper objects. HelpNav decides
 * whether a navigation stays in the WebView, opens outside, or is dropped. HelpIntercept decides
 * whether a request is served from the offline stores, passed to the network, or blocked. A
 * failing translated page is reloaded as its English equivalent under baseUrl. Other failures
 * record the URL and raise the offline or unavailable flag in shared Compose state.
 */
package com.soltelix.labscapture

import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import java.io.ByteArrayInputStream

/**
 * Serves help requests from the offline stores where held, and blocks or passes the rest to the
 * network as HelpIntercept decides. Navigation is decided by HelpNav.
 */
class HelpScreenOfflineWebClientClosure(
    private val serverUrl: String,
    private val ctx: Context,
    private val store: HelpOfflineStore,
    private val otherStore: HelpOfflineStore?,
    private val baseUrl: String,
    private val failedUrlState: MutableState<String?>,
    private val offlineState: MutableState<Boolean>,
    private val unavailableState: MutableState<Boolean>,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        when (val decision = HelpNav.decide(serverUrl, request.url.toString())) {
            is HelpNav.Decision.Inside -> false // stay inside the help WebView
            HelpNav.Decision.Outside -> {
                openOutside(ctx, request.url) // an external link -> the browser
                true
            }
            HelpNav.Decision.Refuse -> true // refused: load nothing
        }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        when (val answer = HelpIntercept.answer(
            serverUrl, request.url.toString(), request.method, store, otherStore,
        )) {
            is HelpIntercept.Answer.Held -> {
                val held = answer.held
                // A charset is given only for text types, so "text/html" gets utf-8 while
                // "image/png" gets null.
                WebResourceResponse(
                    held.mime,
                    if (held.mime.startsWith("text/")) "utf-8" else null,
                    ByteArrayInputStream(held.bytes),
                )
            }
            // Returning null lets the WebView fetch the request from the network itself.
            HelpIntercept.Answer.Network -> null
            // A 403 with an empty body means the page sees a failure rather than any content.
            HelpIntercept.Answer.Blocked -> WebResourceResponse(
                "text/plain", "utf-8", 403, "Blocked", emptyMap(),
                ByteArrayInputStream(ByteArray(0)),
            )
        }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Subresource failures are ignored, so only the page itself can set the failure flags.
        if (!request.isForMainFrame) return
        // A translated page that failed: fall back to its English equivalent.
        val path = request.url.path.orEmpty()
        if (HelpPaths.isTranslatedPage(path)) {
            view.loadUrl(baseUrl + HelpPaths.englishEquivalent(path))
            return
        }
        failedUrlState.value = request.url.toString()
        offlineState.value = true
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // Unlike onReceivedError, the main-frame check is made inside HelpHttpError together with
        // the status code.
        if (HelpHttpError.showsUnavailable(request.isForMainFrame, errorResponse.statusCode)) {
            val path = request.url.path.orEmpty()
            if (HelpPaths.isTranslatedPage(path)) {
                // This is the same English fallback as for load errors, so a translated page that
                // fails does not show as unavailable.
                view.loadUrl(baseUrl + HelpPaths.englishEquivalent(path))
                return
            }
            failedUrlState.value = request.url.toString()
            unavailableState.value = true
        }
    }
}
