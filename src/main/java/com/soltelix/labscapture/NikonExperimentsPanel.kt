/*
 * Builds the full-screen Camera Experiments screen and routes each button to the experiment runner
 * held by the tethered camera. The runner owns every piece of shared state: busy status, session
 * mode, wedge messages, the log and the USB-mode flag. The screen only reads that state and calls
 * runner methods. Session actions go through a confirmation dialog, driven by the local
 * `confirming` state, before they reach the runner. The USB and Sony actions call it directly.
 * When the panel leaves composition the runner is closed. Copy and share build the log text from
 * the runner plus the connected camera name and USB sighting lines.
 */
package com.soltelix.labscapture

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The Camera Experiments panel, shown as a full-screen dialog, with a confirmation dialog in front
 * of the actions that touch the camera.
 */
@Composable
fun NikonExperimentsPanel(
    store: AppStore,
    tether: TetheredCamera,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val runner = tether.nikonExperiments
    val connectedName = tether.connectedCameraName
    // The key is taken only while a camera name is present, so a disconnected camera reaches the
    // runner as null even if the tether still holds an older key.
    val connectedKey = if (connectedName != null) tether.stableCameraKey else null

    // Lets the runner reset its state whenever the connected camera changes.
    LaunchedEffect(connectedKey) { runner.cameraChanged(connectedKey) }
    // Keyed on Unit, so close runs once, when the panel leaves composition, not on every
    // recomposition.
    DisposableEffect(Unit) { onDispose { runner.close() } }

    // Device info of the camera the backend is connected to.
    val info = runner.visibleInfo(connectedKey, tether.identityEpoch)
    // Visibility feeds only the report hint below, which is hidden for the NOT_CONNECTED case.
    val visibility = NikonExperiments.visibility(
        store.nikonExperimentsEnabled, connected = connectedName != null, info = info
    )
    // With no device info, null is passed as the manufacturer. isSony is then true only if makerOf
    // maps null to SONY.
    val maker = NikonExperiments.makerOf(info?.manufacturer)
    val isSony = maker == NikonExperiments.Maker.SONY

    // Action awaiting confirmation in the dialog below.
    var confirming by remember { mutableStateOf<Confirm?>(null) }
    // Short note shown under the log actions.
    var screenNote by remember { mutableStateOf("") }

    // Idle means the runner is neither running a step nor holding a Sony wedge message. Most
    // actions are disabled until both are null.
    val idle = runner.working == null && runner.sonyStatus.wedged == null
    // The `== true` turns a null session mode into false, so with no mode reported the panel
    // assumes a normal session.
    val noSession = runner.sessionMode?.startsWith("Connected WITHOUT") == true

    // USB sighting lines, included in the copied and shared log.
    val usbLines = tether.sightings.map { it.line }

    // usePlatformDefaultWidth = false lets the dialog drop the platform width cap, so the Surface
    // below can fill the whole screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding().padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Camera Experiments", fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    TextButton(onClick = onClose, modifier = Modifier.testTagId("nikon.back")) { Text(StringRes.labsClose.value) }
                }
                Text(MonteCarloResources.subtitle.value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                // Report hint, shown while a camera is connected.
                if (visibility != NikonExperiments.Visibility.NOT_CONNECTED) {
                    Text(
                        "To report Nikon research or B1 results, turn on Camera -> Camera Experiments and save any of these files:\n${CameraResearchReportGuide.SUBMISSION_FOLDER}/\nThe folder is shown at the top of the experiments log.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }

                when {
                    // The first matching branch wins. A null usbModeAvailable is not equal to
                    // false, so an unknown state on Android 12 or later falls through to the Sony
                    // or USB-mode branches.
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S || runner.usbModeAvailable == false -> {
                        Heading("Line 1: Does USB mode fix the disconnect?")
                        Text(
                            "Invisible on this phone. Partition B is sealed below Android 12, and only the Hybrid-capable profiles talk to UsbManager. Every other phone gets the background service and notifications, which are independent of this experiment.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                    isSony -> {
                        Heading(StringRes.labsLine1Heading.value)
                        SonyCheckCard(runner.sonyStatus.lines)
                    }
                    else -> {
                        Heading(StringRes.labsLine1Heading.value)
                        Text(
                            "The replace/refresh confirmation after plugging the camera in is suppressed by setting a different main mode, then back. No system dialog appears, and the confirmation is verified to not come back. Camera transfer stops while the camera is in this mode, comes back when it is put back.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                        Text("What it does: writes the main USB mode and reads it back. Nothing else.", fontSize = 12.sp)
                        // The buttons swap on the runner's suppressed flag. Restoring is not gated
                        // on idle, while suppressing waits until the runner is idle.
                        if (runner.usbModeSuppressed) {
                            OutlinedButton(onClick = { runner.setUsbModeSuppressed(tether, false) }, modifier = Modifier.fillMaxWidth().testTagId("nikon.usb.restore")) {
                                Text("Enable camera connection")
                            }
                        } else {
                            Button(
                                onClick = { runner.setUsbModeSuppressed(tether, true) },
                                enabled = idle,
                                modifier = Modifier.fillMaxWidth().testTagId("nikon.usb.suppress")
                            ) { Text("Suppress confirmation prompt") }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))
                Heading("Line 2: Can we run this camera without a session?")
                Text(
                    "Drops the camera is expected to return from mid-session, each with an independent expectation, measured against a disconnect nothing else would explain until so???? see docs/nikon-experiments.md",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // These session buttons only set `confirming`; the runner is called from the
                // confirmation dialog at the end of this function. Connecting without a session
                // and closing the session are both disabled once the mode already reports a
                // session-less connection.
                Button(
                    onClick = { confirming = Confirm.NoSession },
                    enabled = idle && !noSession,
                    modifier = Modifier.fillMaxWidth().testTagId("nikon.noSession.start")
                ) { Text("Connect without creating a session") }
                OutlinedButton(
                    onClick = { confirming = Confirm.CloseSession },
                    enabled = idle && !noSession,
                    modifier = Modifier.fillMaxWidth().testTagId("nikon.noSession.close")
                ) { Text("Close the session") }
                // Reopening needs only idle, so it stays available after a session-less connect.
                OutlinedButton(
                    onClick = { confirming = Confirm.ReopenSession },
                    enabled = idle,
                    modifier = Modifier.fillMaxWidth().testTagId("nikon.noSession.reopen")
                ) { Text("Reopen the session") }

                Spacer(modifier = Modifier.height(18.dp))
                Heading(StringRes.labsMcHeading.value)
                // A wedge message from the B1 run is shown in the error colour whenever the runner
                // holds one.
                if (runner.b1Wedged != null) {
                    Text(
                        runner.b1Wedged!!,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTagId("nikon.mc.wedged")
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))
                Heading("Sony: Q2 plugin and OpenAPI discovery")
                Text(
                    "No shutter is fired and $SONY_CAMERA_SERVICE is never acquired by repeated reads. The 2026-05-29 sweep found ${SonyClient.CANDIDATE_ENDPOINTS.count()} candidate endpoints, 4 Sony-specific, with mutation-asserting record-start/focus probes marked <mutating> and never called. Pictorial route: switch the Control Device to Smartphone.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // Runs straight away without the confirmation dialog, passing the store's services
                // setting to the runner.
                Button(
                    onClick = { runner.runSonyReadOnly(context, tether, store.servicesEnabled) },
                    enabled = idle,
                    modifier = Modifier.fillMaxWidth().testTagId("sony.readonly")
                ) { Text("Run Sony read-only check") }

                // weight(1f) gives the log all height left in the Column, so the status lines and
                // log buttons below stay on screen however long the log grows.
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp)) {
                    // Each log line is a separate item, so a long log is composed lazily as it
                    // scrolls into view.
                    items(runner.log) { line ->
                        Text(
                            line,
                            fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp).testTagId("nikon.log.line")
                        )
                    }
                }
                // The current step name is shown only while the runner reports one, which is also
                // when idle is false.
                runner.working?.let { w ->
                    Text("Working: $w.", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                runner.sessionMode?.let { mode ->
                    Text(mode, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Clear, copy and share appear only once the log has at least one line.
                if (runner.log.isNotEmpty()) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        OutlinedButton(onClick = { runner.clear() }, modifier = Modifier.weight(1f).testTagId("nikon.clear")) {
                            Text("Clear")
                        }
                        // The copied text is built by the runner from its log plus the connected
                        // camera name and the USB sighting lines gathered above.
                        OutlinedButton(
                            onClick = { copyLog(context, runner, connectedName, usbLines) },
                            modifier = Modifier.weight(1f).testTagId("nikon.copyLog")
                        ) { Text("Copy log") }
                        OutlinedButton(
                            onClick = { shareLog(context, runner, connectedName, usbLines) },
                            modifier = Modifier.weight(1f).testTagId("nikon.shareLog")
                        ) { Text("Share log") }
                    }
                    if (screenNote.isNotEmpty()) {
                        Text(screenNote, fontSize = 11.sp, color = MaterialTheme.colorScheme.primary, modifier = Modifier.testTagId("nikon.note"))
                    }
                }
            }
        }
    }

    // The confirming state is cleared before the runner is called, so the dialog closes whether or
    // not the action succeeds. The when maps each Confirm case to one runner call, and Try carries
    // the candidate to try.
    confirming?.let { confirm ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            title = { Text(confirm.title) },
            text = { Text(confirm.body) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = null
                    when (confirm) {
                        is Confirm.Try -> runner.tryCandidate(tether, confirm.candidate)
                        Confirm.NoSession -> runner.connectWithoutSession(tether)
                        Confirm.CloseSession -> runner.closeSession(tether)
                        Confirm.ReopenSession -> runner.reopenSession(tether)
                    }
                }, modifier = Modifier.testTagId("nikon.confirm")) { Text(StringRes.labsTry.value) }
            },
            dismissButton = { TextButton(onClick = { confirming = null }) { Text(StringRes.labsCancel.value) } }
        )
    }
}

/**
 * Renders the Sony check lines as a card, with the last line styled as a summary.
 */
@Composable
private fun SonyCheckCard(lines: List<String>) {
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        shape = RoundedCornerShape(10.dp),
        modifier = Modifier.fillMaxWidth().testTagId("camera.sonyCheck")
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Sony check", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Only the last line is treated as the summary. With three lines, index 2 equals
            // lastIndex 2 and gets 14 sp SemiBold, while indexes 0 and 1 get 13 sp Normal. An
            // empty list shows just the title.
            lines.forEachIndexed { index, line ->
                val summary = index == lines.lastIndex
                // The "Sony check, " prefix is dropped because the card title already says it.
                // Lines without it are shown unchanged.
                Text(
                    line.removePrefix("Sony check, "),
                    fontSize = if (summary) 14.sp else 13.sp,
                    fontWeight = if (summary) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        }
    }
}

/** Copies the experiment log to the clipboard; a failure is logged, not thrown. */
private fun copyLog(context: android.content.Context, runner: NikonExperimentRunner, cameraName: String?, usbLines: List<String>) {
    // Throwable is caught, so a failed cast of the clipboard service or a failing logText ends in
    // a warning log rather than a crash of the panel.
    try {
        val clip = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // The log is placed on the clipboard as plain text with a fixed label, replacing whatever
        // clip was there.
        clip.setPrimaryClip(android.content.ClipData.newPlainText("Camera experiment log", runner.logText(cameraName, usbLines)))
    } catch (t: Throwable) {
        Tlog.w("camera log: could not copy", t)
    }
}

/** Shares the experiment log as files; a failure is logged, not thrown. */
private fun shareLog(context: android.content.Context, runner: NikonExperimentRunner, cameraName: String?, usbLines: List<String>) {
    try {
        // The runner writes or collects the files first. Any failure there or in the share call is
        // caught below and only logged.
        val files = runner.shareableFiles(context, cameraName, usbLines)
        shareExperimentFiles(context, "SMP Labs camera experiment log", files, "Share the log")
    } catch (t: Throwable) {
        Tlog.w("camera log: could not share", t)
    }
}
