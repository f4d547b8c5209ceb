package com.soltelix.labscapture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Covers the manual when a page cannot load: offline, with Try again ([showRetry]), or not
 * available at all.
 */
@Composable
fun HelpOfflineScreen(showRetry: Boolean, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).testTagId("help.offline"),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With showRetry false, the unavailable text shows and no button is drawn.
        Text(if (showRetry) HelpCopy.OFFLINE else HelpCopy.UNAVAILABLE, color = HelpInk, fontSize = 16.sp, textAlign = TextAlign.Center)
        if (showRetry) {
            // The test tags help.offline and help.tryAgain let tests find the screen and the retry
            // button.
            Button(onClick = onRetry, colors = Brand.filledColors(), modifier = Modifier.testTagId("help.tryAgain").thumbHeight()) {
                Text(HelpCopy.TRY_AGAIN)
            }
        }
    }
}
