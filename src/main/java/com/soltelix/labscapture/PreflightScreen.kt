/*
 * Shows a pre-event checklist that gathers readings from the app store, the tethered camera,
 * device storage and power settings, and passes each reading to a Preflight helper that turns it
 * into a check. The resulting list is drawn twice. First, a summary row shows the icon for
 * Preflight.worst and the text from Preflight.summary. Then each check gets its own row with an
 * icon and its text. The only state kept across recompositions is the upload speed, which is
 * measured once each time the screen is opened.
 */
package com.soltelix.labscapture

import android.os.PowerManager
import android.os.StatFs
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The go/no-go checklist; the checks themselves live in [Preflight].
 */
@Composable
fun PreflightScreen(store: AppStore, tether: TetheredCamera, onClose: () -> Unit) {
    val context = LocalContext.current

    // Measured once per open; stays null when there is no client.
    var measuredKbps by remember { mutableStateOf<Double?>(null) }
    // Keying on Unit runs the probe only when the screen enters composition. Because the
    // remembered value starts as null, each new opening measures again. A missing client also
    // leaves the value null.
    LaunchedEffect(Unit) {
        if (measuredKbps == null) measuredKbps = store.client?.probeUploadSpeed()
    }

    // Any failure while reading the filesystem stats becomes null rather than a crash, and
    // Preflight.space receives that null.
    val freeBytes = runCatching { StatFs(context.filesDir.absolutePath).availableBytes }.getOrNull()
    // Only sightings flagged as cameras are counted here, while the USB check below also receives
    // the total number of sightings.
    val cameraCount = tether.sightings.count { it.isCamera }

    // The whole list is rebuilt on every recomposition, so the probe result arriving in
    // measuredKbps refreshes the throughput row and the summary. When no frame size has been
    // recorded yet, the space check uses the fixed fallback byte count instead.
    val checks = listOf(
        Preflight.event(store.event?.name),
        Preflight.space(freeBytes, tether.lastFrameBytes ?: 1_200_000L),
        Preflight.card(tether.health.shotsRemaining, tether.health.freeCardFraction),
        Preflight.clock(tether.clockOffsetSeconds),
        Preflight.backlog(store.queueState.pending, store.queueState.offline),
        Preflight.usb(tether.sightings.size, cameraCount, tether.connectedCameraName != null),
        Preflight.throughput(measuredKbps),
        Preflight.stayAwake(store.event != null),
        Preflight.lowPower(context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true),
    )

    Column(Modifier.fillMaxSize().background(Canvas).navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Before the event", Modifier.weight(1f), color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Done simply hands control back through onClose, since the screen has nothing to
            // save.
            TextButton(onClick = onClose, modifier = Modifier.testTagId("preflight.done")) { Text("Done") }
        }

        // Only this column scrolls, so the header with Done stays in place above the checks.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // One-line verdict across all checks.
            Row(
                Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                LevelIcon(Preflight.worst(checks), 22.dp)
                Text(Preflight.summary(checks), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTagId("preflight.summary"))
            }

            // Rows follow the order of the checks list, and each row's test tag is built from the
            // check's id.
            for (check in checks) {
                Row(
                    Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp)
                        .testTagId("preflight.${check.id}"),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    LevelIcon(check.level, 18.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(check.seen, color = Ink, fontSize = 13.sp)
                        // A check with an empty fix text shows just one line.
                        if (check.fix.isNotEmpty()) {
                            Text(check.fix, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        }
                    }
                }
            }

            Text(
                "Checked from what this phone can actually see. A camera that has never been connected has nothing to report yet.",
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun LevelIcon(level: Preflight.Level, size: Dp) {
    // The when covers all three levels without an else branch, so adding a new Level value means
    // adding a branch here.
    val (icon, tint) = when (level) {
        Preflight.Level.OK -> Icons.Filled.CheckCircle to Teal
        Preflight.Level.WARN -> Icons.Filled.Warning to Color(0xFFB26A00)
        Preflight.Level.STOP -> Icons.Filled.Cancel to Stranded
    }
    // The icon has no content description, so only its tint and the text next to it tell the user
    // the level.
    Icon(icon, null, Modifier.size(size), tint = tint)
}
