package com.soltelix.labscapture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * The Sony PC Remote steps of the camera experiment screen. Every step except
 * the shutter stamp asks first in a dialog. A downloaded shot can be shared from
 * here, and after a download the user is asked whether the card still holds it.
 */
@Composable
fun SonyRemoteSection(runner: NikonExperimentRunner, tether: TetheredCamera) {
    val status = runner.sonyStatus
    val steps = SonyRemoteUi.buttons(status, runner.working == null)
    var confirm: SonyStep? by remember { mutableStateOf(null) }

    // The experiment folder the confirmed steps work in.
    val context = LocalContext.current
    val dir = remember(context) { File(context.filesDir, "nikon-experiments") }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Heading("Sony remote steps (PC Remote)")
        Text(
            "For a Sony in PC Remote mode. Each step is one tap and asks first. " +
                "None of them takes a photo or changes a camera setting, and nothing is " +
                "uploaded. Normal photo import pauses from the handshake until you tap " +
                "Back to normal or leave this screen.",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Button(
            onClick = { confirm = SonyStep.Handshake },
            enabled = steps.handshake,
            colors = Brand.filledColors(),
            modifier = Modifier.fillMaxWidth().testTagId("camera.sony.handshake"),
        ) { Text("1. Handshake, lights only") }
        // A blocked handshake shows why.
        steps.wedgedReason?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier.testTagId("camera.sony.wedgedReason"),
            )
        }
        OutlinedButton(
            onClick = { confirm = SonyStep.Watch },
            enabled = steps.watch,
            modifier = Modifier.fillMaxWidth().testTagId("camera.sony.watch"),
        ) { Text("2. Watch the camera, then name its shutter button") }
        Button(
            onClick = { runner.stampShutter() },
            colors = Brand.filledColors(),
            modifier = Modifier.fillMaxWidth().height(64.dp).testTagId("camera.sony.stamp"),
        ) { Text("3. Tap while the green guide is on screen") }
        OutlinedButton(
            onClick = { confirm = SonyStep.Look },
            enabled = steps.look,
            modifier = Modifier.fillMaxWidth().testTagId("camera.sony.look"),
        ) { Text("4. Ask the camera about itself") }
        steps.needsHandshake?.let {
            Text(
                it,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTagId("camera.sony.needsHandshake"),
            )
        }
        OutlinedButton(
            onClick = { confirm = SonyStep.Download },
            enabled = steps.download,
            modifier = Modifier.fillMaxWidth().testTagId("camera.sony.download"),
        ) { Text("5. Take one photo and download it") }
        // A refused download shows why.
        steps.downloadReason?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier.testTagId("camera.sony.downloadReason"),
            )
        }
        if (steps.downloadWarning != null) {
            Text(
                steps.downloadWarning,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier.testTagId("camera.sony.downloadWarning"),
            )
        }

        val kept = runner.keptShotName
        if (kept != null) {
            Heading("The downloaded shot")
            Text(
                "Kept on this phone in the experiment folder as $kept. The app never " +
                    "uploads it or deletes it. It goes only where you send it with this " +
                    "button, and it is never part of Share log.",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(
                onClick = { runner.keptShot()?.let {
                    shareExperimentFiles(context, "SMP Labs camera experiment shot", listOf(it), "Share the shot")
                } },
                modifier = Modifier.fillMaxWidth().testTagId("camera.sony.shareShot"),
            ) { Text("Share or save this photo") }
        }

        if (status.shotKept) {
            Heading("After the download")
            Text("The memory card also holds the shot that was just downloaded", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text("Look at the camera's playback, then answer. You can answer again.", fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { runner.answerCardHoldsShot(true) },
                    colors = Brand.filledColors(),
                    modifier = Modifier.testTagId("camera.sony.cardYes"),
                ) { Text("Yes") }
                Button(
                    onClick = { runner.answerCardHoldsShot(false) },
                    colors = Brand.filledColors(),
                    modifier = Modifier.testTagId("camera.sony.cardNo"),
                ) { Text("No") }
            }
        }
    }

    confirm?.let { pending ->
        // Only a download carries the space warning into its dialog.
        val warning = if (pending == SonyStep.Download) steps.downloadWarning else null
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = {
                Text(pending.title)
            },
            text = {
                val body = when (pending) {
                    SonyStep.Watch -> SonyRemoteUi.watchConfirm(status)
                    else -> pending.body
                }
                Text(SonyRemoteUi.confirmText(body, warning))
            },
            confirmButton = {
                val running = runner.working == null
                Button(
                    onClick = {
                        confirm = null
                        // Runs the confirmed step.
                        when (pending) {
                            SonyStep.Handshake -> runner.sonyHandshake(tether, dir)
                            SonyStep.Watch -> runner.sonyWatch(tether, dir)
                            SonyStep.Look -> runner.sonyLook(tether, dir)
                            SonyStep.Download -> runner.sonyDownload(tether, dir, acknowledgedWarning = true)
                        }
                    },
                    enabled = running,
                    colors = Brand.filledColors(),
                    modifier = Modifier.testTagId("camera.sony.confirm"),
                ) { Text(pending.confirmWord) }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancel") } },
        )
    }
}
