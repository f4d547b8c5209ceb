/*
 * Builds a full-screen Compose dialog that shows a USB report for the device, lists its individual
 * fields, and offers copy, share and close actions. The full report text is remembered against a
 * generation counter, so it is recomputed only when Re-read bumps that counter, and the copy and
 * share buttons act on that remembered text. Each field caption copies its own value on tap
 * through the same clipboard helper. Sharing first writes the text to a timestamped file in
 * app-internal storage and then hands that file to the share helper. Both copy and share turn
 * failures into a warning log.
 */
package com.soltelix.labscapture

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-screen dialog showing the USB report for this device.
 *
 * The report is a snapshot, so the Re-read button regenerates it.
 */
@Composable
fun UsbReportDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // Bumped by "Re-read": the snapshot is recomputed on demand, not live-polled.
    var generation by remember { mutableIntStateOf(0) }
    // Keyed on generation: any change to the counter discards the cached string and calls
    // UsbReport.text again, while other recompositions reuse it.
    val report = remember(generation) { UsbReport.text(context) }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // verticalScroll comes before padding, so the 20dp padding scrolls with the content
            // instead of staying fixed around it.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                SettingsGroupHeading("USB report")
                Text(
                    text = "A cameraless snapshot of what this device reports. Read-only: " +
                        "no exclusive claim, no detach—safe while another driver owns the camera.",
                    style = MaterialTheme.typography.bodyMedium
                )

                UsbReport.fields(context).forEach { field ->
                    ClipboardCaption(label = field.label, value = field.value, mono = true)
                }

                // The same lines as one block, for pasting into a note.
                ClipboardCaption(label = "Full report", value = report, mono = true)

                Button(
                    onClick = { generation++ },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Re-read") }

                // Copies the remembered string, which is the report as of the last Re-read, not a
                // fresh read.
                OutlinedButton(
                    onClick = { copyReport(context, report) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Copy report to clipboard") }
                OutlinedButton(
                    onClick = { shareReport(context, report) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Share report . save to Drive") }
                Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Close") }
            }
        }
    }
}

/** A caption over its value; tapping the value copies it. */
@Composable
private fun ClipboardCaption(label: String, value: String, mono: Boolean) {
    val context = LocalContext.current
    // The clickable covers the whole column, so tapping the label also copies, but only the value
    // goes to the clipboard.
    Column(Modifier.fillMaxWidth().clickable { copyReport(context, value) }) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 12.sp, fontFamily = if (mono) FontFamily.Monospace else null)
    }
}

/** Places the report on the system clipboard; failures are logged. */
private fun copyReport(context: Context, report: String) {
    // A failed cast or clipboard call is caught here and logged, so the tap does not crash the
    // dialog.
    runCatching {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("USB report", report))
    }.onFailure { Tlog.w("usb report: could not copy", it) }
}

/**
 * Saves the report as a .txt under nikon-experiments, then opens the share sheet
 * for that file. Failures are logged.
 */
private fun shareReport(context: Context, report: String) {
    runCatching {
        // The pattern gives a 15-character stamp that sorts by name in time order, and Locale.US
        // keeps the digits ASCII under any device locale.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val dir = File(context.filesDir, "nikon-experiments")
        // Stamps have one-second resolution, so two shares within the same second produce the same
        // file name.
        val file = ExperimentFiles.write(dir, "usb-report-$stamp.txt", report.toByteArray())
        shareExperimentFiles(context, "SMP Labs USB report", listOf(file), "Share the USB report")
    }.onFailure { Tlog.w("usb report: could not share", it) }
}
