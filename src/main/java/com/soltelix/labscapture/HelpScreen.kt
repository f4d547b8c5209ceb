package com.soltelix.labscapture

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Dark header bar colour. */
internal val HelpInk = Color(0xFF0F1C26)

/**
 * The in-app Help manual: a WebView over the bundled copy, refreshed silently from
 * the server ([helpCheck]). When a load fails, an offline screen covers the page.
 *
 * The header back button and the system back button share [HelpBackRule]: they step
 * back through the page history, then close the manual.
 */
@Composable
fun HelpScreen(
    serverUrl: String,
    scope: CoroutineScope,
    back: HelpBack,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val lang = L10n.lang
    val store = remember(lang) { HelpAndroid.storeFor(appContext, lang) }
    // English store alongside a non-English manual.
    val otherStore = remember(lang) {
        if (lang != Lang.EN) HelpAndroid.storeFor(appContext, Lang.EN) else null
    }
    val baseUrl = remember(serverUrl) { serverUrl.trim().trimEnd('/') }
    val startUrl = remember(lang, serverUrl) { baseUrl + HelpPaths.rootFor(lang) }

    // Held across recompositions so the back handling can drive canGoBack/goBack.
    var web by remember { mutableStateOf<WebView?>(null) }
    val offlineState = remember { mutableStateOf(false) }
    val failedState = remember { mutableStateOf<String?>(null) }
    val unavailableState = remember { mutableStateOf(false) }
    // False until the bundled copy is prepared off the main thread; the WebView
    // waits for it.
    var ready by remember { mutableStateOf(false) }

    LaunchedEffect(serverUrl, lang) {
        withContext(Dispatchers.IO, HelpScreenSeedOfflineHelpClosure(appContext, lang, store))
        ready = true
        // Silent freshness fetch on the outer scope, so it outlives this effect.
        scope.launch(Dispatchers.IO, block = HelpScreenRefreshOfflineHelpClosure(store, serverUrl, appContext))
    }

    val goBackOrClose = {
        val w = web
        HelpBackRule.press(
            canGoBack = w != null && w.canGoBack(),
            goBack = { w?.goBack() },
            close = onClose,
        )
    }

    DisposableEffect(back) {
        back.handler = { goBackOrClose() }
        onDispose { back.handler = null }
    }
    // Releases the WebView when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { web?.destroy() } }

    Surface(modifier = Modifier.fillMaxSize(), color = Canvas) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(HelpInk)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                IconButton(
                    onClick = { goBackOrClose() },
                    modifier = Modifier.testTagId("help.back").thumbSquare(),
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                Text(
                    text = HelpCopy.TITLE,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Box(modifier = Modifier.fillMaxSize()) {
                if (ready) {
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                configure(this)
                                webViewClient = HelpScreenOfflineWebClientClosure(
                                    serverUrl, ctx, store, otherStore, baseUrl, failedState, offlineState, unavailableState,
                                )
                                web = this
                                loadUrl(startUrl)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                if (offlineState.value || unavailableState.value) {
                    // Covers the WebView underneath.
                    Surface(modifier = Modifier.fillMaxSize(), color = Canvas) {
                        HelpOfflineScreen(
                            showRetry = !unavailableState.value,
                            onRetry = {
                                val wv = web
                                // The URL that failed, else the root.
                                val url =
                                    if (!wv?.url.isNullOrEmpty()) {
                                        failedState.value ?: wv?.url ?: startUrl
                                    } else startUrl
                                offlineState.value = false
                                unavailableState.value = false
                                failedState.value = null
                                wv?.loadUrl(url)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Hardened for a local app page: third-party cookies off, mixed content blocked,
 * file/content access off, JavaScript off, no storage/geolocation, and no popup
 * windows.
 */
fun configure(w: WebView) {
    val s = w.settings
    s.javaScriptEnabled = false
    s.allowFileAccess = false
    s.allowContentAccess = false
    s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    s.domStorageEnabled = false
    @Suppress("DEPRECATION") s.setGeolocationEnabled(false)
    s.javaScriptCanOpenWindowsAutomatically = false
    s.setSupportMultipleWindows(false)
    s.builtInZoomControls = false
    runCatching { CookieManager.getInstance().setAcceptThirdPartyCookies(w, false) }
}

/**
 * Opens a link outside the app in whatever handles it; dropped when nothing can.
 */
internal fun openOutside(context: Context, uri: Uri) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: ActivityNotFoundException) {
        // No handler: dropping the tap beats crashing the app on a stray link.
    } catch (_: SecurityException) {
    }
}
