/*
 * Builds the composable content of the USB printer report dialog: a title row with a close button,
 * an explainer, a row of Copy/Share/Refresh buttons, and then either a spinner or the report text.
 * The lambda reads reportState on each recomposition and writes only to generationState. Copy and
 * Share pass the current text and the given context to copyUsbReport and shareUsbReport.
 */
package com.soltelix.labscapture

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Body of the USB printer report dialog. The report and the refresh counter are
 * owned by the dialog; bumping the counter asks the dialog to rebuild the report.
 */
internal fun UsbPrintUiReportDialogBodyClosure(
    onClose: () -> Unit,
    reportState: MutableState<String?>,
    context: Context,
    generationState: MutableIntState,
): @Composable () -> Unit = {
    val report by reportState
    var generation by generationState

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // SpaceBetween pushes the close button to the far end of the title row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                UsbPrintCopy.REPORT_TITLE,
                fontWeight = FontWeight.SemiBold,
                fontSize = 22.sp,
            )
            // Closing only calls onClose and changes neither shared state.
            TextButton(
                onClick = onClose,
                modifier = Modifier.testTagId("usbPrinterReport.close"),
            ) { Text("Close") }
        }
        // The explainer comes from string resources, while the button labels are fixed strings.
        Text(
            stringResource(R.string.print_usb_report_explainer),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The delegated report property cannot be smart-cast, so this local copy lets the else
        // branch pass it to Text as non-null. The click lambdas also capture this copy from the
        // current composition.
        val text = report
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copy and Share are disabled while the text is null, and the let guard skips the call
            // if the text is still null when clicked.
            Button(
                onClick = { text?.let { copyUsbReport(context, it) } },
                enabled = text != null,
                colors = Brand.filledColors(),
                modifier = Modifier.testTagId("usbPrinterReport.copy"),
            ) { Text("Copy") }
            Button(
                onClick = { text?.let { shareUsbReport(context, it) } },
                enabled = text != null,
                colors = Brand.filledColors(),
                modifier = Modifier.testTagId("usbPrinterReport.share"),
            ) { Text("Share") }
            // Refresh stays enabled even with no report. It only increments the shared counter, so
            // any existing text stays visible until reportState changes.
            OutlinedButton(
                onClick = { generation++ },
                modifier = Modifier.testTagId("usbPrinterReport.refresh"),
            ) { Text("Refresh") }
        }

        // No report yet: show a spinner while the printer is being read.
        if (text == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = Teal,
                )
                // The leading spaces put a gap after the spinner, because this Row sets no
                // spacing.
                Text("  " + stringResource(R.string.print_reading_printer), fontSize = 13.sp)
            }
        } else {
            // Monospace keeps the report's columns aligned. Long reports scroll inside the
            // Column's vertical scroll.
            Text(
                text,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
