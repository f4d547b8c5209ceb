/*
 * Renders the weak-Wi-Fi recovery banner only while `shown` is true, and holds no state of its
 * own. The caller decides when it appears and what Yes and Not now do, since both callbacks go
 * straight to the buttons. `box` only selects the wording through CellularPolicy.bannerText.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The weak-Wi-Fi recovery prompt: a polite live region with the policy's
 * banner text and a Yes / Not now pair laid out in a Row.
 */
@Composable
fun CellularBanner(shown: Boolean, box: Boolean, onYes: () -> Unit, onNotNow: () -> Unit) {
    // An early return emits no nodes, so the test tags and live region are also absent while
    // hidden.
    if (!shown) return
    // A polite live region lets screen readers announce the banner without cutting off current
    // speech.
    Column(
        testTagId(
            Modifier.fillMaxWidth()
                .background(Amber.copy(alpha = 0.18f))
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            "capture.cellularBanner",
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // For example, box = true yields BANNER_BOX and false yields BANNER_WEAK, each re-read
        // through its translating getter.
        Text(
            CellularPolicy.bannerText(box),
            testTagId(Modifier, "capture.cellularBanner.text"),
            color = Brand.warnText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Top alignment keeps both buttons level even when a translated label wraps to two lines.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The 48dp minimum height keeps each button a full-size touch target.
            Button(
                onYes,
                testTagId(Modifier.heightIn(min = 48.dp), "capture.cellularBanner.yes"),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.tealFill),
            ) { Text(CellularCopy.YES) }
            OutlinedButton(
                onNotNow,
                testTagId(Modifier.heightIn(min = 48.dp), "capture.cellularBanner.notNow"),
            ) { Text(CellularCopy.NOT_NOW) }
        }
    }
}
