/*
 * Renders the help tab's offline or unavailable screen with a retry button, driven entirely by
 * state the caller owns. The two Boolean flags choose the message, and the button clears both
 * before asking the held WebView to reload the last failed address or, lacking one, the start URL.
 * Nothing here sets the flags back on, so any later failure has to be reported by other code.
 */
package com.soltelix.labscapture

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The offline/unavailable state of the help tab: a status line and a Try again
 * button that reloads the failed page, or the start URL when none is known.
 */
@Composable
internal fun HelpOfflineContent(
    unavailable: MutableState<Boolean>,
    startUrl: String,
    offline: MutableState<Boolean>,
    web: MutableState<WebView?>,
    failedUrl: MutableState<String?>,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).testTagId("help.offline"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The unavailable message takes precedence, and the offline text also shows when neither
        // flag is set.
        Text(
            if (unavailable.value) HelpCopy.UNAVAILABLE else HelpCopy.OFFLINE,
            color = HelpInk,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Box(
            Modifier.padding(top = 16.dp)
        ) {
            // When no WebView is held, a tap only clears the flags and loads nothing.
            Button(
                modifier = Modifier
                    .testTagId("help.tryAgain")
                    .thumbHeight(),
                colors = Brand.filledColors(),
                onClick = {
                    offline.value = false
                    unavailable.value = false
                    // Re-attempt the failed page, else the start URL.
                    web.value?.loadUrl(failedUrl.value ?: startUrl)
                },

                ) { Text(HelpCopy.TRY_AGAIN) }
        }
    }
}
