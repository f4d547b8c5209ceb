/*
 * Shows why printing is blocked and offers the matching actions, either as a reusable block or
 * inside a modal bottom sheet. PrintBlockedSheet builds a PrintReason from the store's route
 * switch, print method, the event's printing flag and the station list. It passes that reason to
 * PrintReasonLine, which draws the reason text, an optional turn-on button with busy and failure
 * feedback, and an optional Fix button. The chosen fix goes back to the sheet, which opens
 * printing settings, re-checks stations or does nothing. The turn-on tap sets the busy flag and
 * launches a coroutine that is handed the same busy and failure state holders.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Shared plain-English reason line + optional Fix button. When the reason
 * [PrintReason.turnsOnPrinting] and [onTurnOnPrinting] is supplied, a filled-teal "Turn on
 * printing" button is rendered, showing a "Turning on…" label while [turnOnBusy] and
 * [turnOnFailure] beneath it when set.
 */
@Composable
fun PrintReasonLine(
    reason: PrintReason,
    onFix: (PrintFix) -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    onTurnOnPrinting: (() -> Unit)? = null,
    turnOnBusy: Boolean = false,
    turnOnFailure: String? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = reason.line,
            color = Brand.warnText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTagId("$tag" + ".reason"),
        )
        // The turn-on button appears only when the reason asks for it and the caller gives a
        // handler. Otherwise just the reason and any Fix button are drawn.
        if (reason.turnsOnPrinting && onTurnOnPrinting != null) {
            // The button is disabled while busy, so repeated taps can't start overlapping turn-on
            // attempts. Its label switches to the turning-on string for that time.
            Button(
                onClick = onTurnOnPrinting,
                enabled = !turnOnBusy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTagId("$tag" + ".turnOn"),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.tealFill),
            ) { Text(if (turnOnBusy) stringResource(R.string.print_turning_on) else PrintReasons.TURN_ON_LABEL) }
            // The failure text sits inside the turn-on branch, so a failure passed in while that
            // button is hidden is never shown.
            if (turnOnFailure != null) {
                Text(
                    text = turnOnFailure,
                    color = Brand.warnText,
                    fontSize = 13.sp,
                    modifier = Modifier.testTagId("$tag" + ".turnOnFailure"),
                )
            }
        }
        // The Fix button is drawn only when the reason carries a fix, and its label comes from
        // that fix.
        reason.fix?.let { fix ->
            OutlinedButton(
                onClick = { onFix(fix) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTagId("$tag" + ".fix"),
            ) { Text(fix.label) }
        }
    }
}

/**
 * Shared print preflight sheet: the plain-English blocking reason with its Fix action, an
 * optional "Turn on printing" action, and a close.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintBlockedSheet(
    store: AppStore,
    onOpenPrintingSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This is keyed on the event id, so stations are fetched when the sheet first opens and again
    // whenever the event changes. The fetch is skipped when there is no event.
    LaunchedEffect(store.event?.id) { if (store.event != null) store.refreshPrintStations() }
    val scope = rememberCoroutineScope()
    // The raw MutableState holders are kept so these same objects can go to the launched closure,
    // which may write them after the tap handler returns. The delegated vars read them during
    // composition.
    val turnOnBusyState = remember { mutableStateOf(false) }
    var turnOnBusy by turnOnBusyState
    val turnOnFailureState = remember { mutableStateOf<String?>(null) }
    var turnOnFailure by turnOnFailureState
    // This is recomputed on each recomposition, so the reason updates once a refresh fills
    // printStations. hasStation is false both while printStations is null and when the list is
    // empty. eventPrints is false when there is no event.
    val reason = PrintReasons.routeBlocked(
        masterOn = store.printBox.routeMasterOn,
        method = store.printBox.printMethod,
        eventPrints = store.event?.printingEnabled == true,
        hasStation = store.printStations?.stations?.isNotEmpty() == true,
    )
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier.navigationBarsPadding().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.common_print), color = Ink, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            PrintReasonLine(
                reason = reason,
                onFix = { fix ->
                    when (fix) {
                        // The sheet is dismissed first so it doesn't stay on top of the settings
                        // screen.
                        PrintFix.OPEN_PRINTING_SETTINGS -> { onDismiss(); onOpenPrintingSettings() }
                        // Re-check the print stations.
                        PrintFix.RETRY -> store.refreshPrintStations()
                        // No action from this sheet.
                        PrintFix.ALLOW_USB, PrintFix.OPEN_BOX_PAGE -> Unit
                    }
                },
                tag = "printblocked",
                onTurnOnPrinting = {
                    turnOnBusy = true
                    turnOnFailure = null
                    scope.launch(
                        block = PrintReasonUiTurnOnPrintingClosure(store, turnOnFailureState, turnOnBusyState),
                    )
                },
                turnOnBusy = turnOnBusy,
                turnOnFailure = turnOnFailure,
            )
            // This uses the same onDismiss as swiping the sheet away, so both paths close it the
            // same way.
            OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTagId("printblocked.close")) {
                Text(stringResource(R.string.preflight_close))
            }
        }
    }
}
