package com.soltelix.labscapture

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The print button's words: the photo count for several, else the copies. */
@Composable
internal fun UsbPrintUiPrintButtonLabelClosure(requests: List<PrintBox.Request>, box: PrintBox) {
    // Both the request count and the copies go in; buttonLabel picks which one shows.
    Text(PrintSheetLogic.buttonLabel(requests.size, box.copies))
}
