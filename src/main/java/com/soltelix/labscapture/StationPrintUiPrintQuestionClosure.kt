package com.soltelix.labscapture

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The question on the print stage's main button: the photo count once
 * several requests are stacked, plain "print" for one copy, and the
 * copy count otherwise.
 */
@Composable
internal fun StationPrintUiPrintQuestionClosure(
    requests: List<PrintBox.Request>,
    box: PrintBox
) {
    Text(
        when {
            // Several stacked requests take precedence: 3 requests show the photo count 3,
            // whatever box.copies is.
            requests.size > 1 ->
                stringResource(R.string.print_station_ask_photos, requests.size)
            box.copies == 1 -> stringResource(R.string.print_station_ask)
            else -> stringResource(R.string.print_station_ask_copies, box.copies)
        }
    )
}
