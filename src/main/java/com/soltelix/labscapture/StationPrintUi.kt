/*
 * Compose UI for sending photos to a print station and for picking which station prints.
 * StationPrintSheet refreshes the station list when it opens and shows the destination, any
 * waiting notice and the copies control. Its button sends the requests' op ids with the shared box
 * settings, then closes the sheet. PrintToCard refreshes the stations whenever the event changes,
 * then shows either a read-only note or PrintToRows, where each radio row calls
 * store.choosePrintRoute. All wording comes from StationPrintWords, and all state lives in
 * AppStore.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sheet that sends the given requests to a print station, with the destination,
 * any waiting notice and per-run copies shown before the send.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationPrintSheet(store: AppStore, requests: List<PrintBox.Request>, onDismiss: () -> Unit) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val box = store.printBox

    // Keyed on Unit, so this runs once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { store.refreshPrintStations() }
    // The fetched reply's route is replaced with the route shown in the picker, so the destination
    // and waiting texts match what the user currently sees. This stays null until stations have
    // loaded.
    val reply = store.printStations?.copy(route = store.printRouteChoice.shown)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // One request gets the plain print title. Any other count, including zero, uses the
            // counted form; for example, 3 requests format print_n_photos with 3.
            Text(
                if (requests.size == 1) stringResource(R.string.common_print)
                else stringResource(R.string.print_n_photos, requests.size),
                modifier = Modifier.testTagId("stationprint.title"),
                fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Ink,
            )

            // Whether the route choice has a pending change is passed along, so the destination
            // text can reflect it.
            Text(
                StationPrintWords.destinationLine(reply, store.printRouteChoice.hasPending),
                modifier = Modifier.testTagId("stationprint.destination"),
                fontSize = 14.sp, color = Ink,
            )
            // The waiting notice is drawn only when StationPrintWords returns text for this reply.
            StationPrintWords.waitingLine(reply)?.let {
                Text(
                    it,
                    modifier = Modifier.testTagId("stationprint.waiting"),
                    fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Brand.warnText,
                )
            }

            // Per-run copies, shared with the normal print screen.
            CopiesRow(box)

            // The lambda reads box.copies and box.wantBranded when clicked, not when remembered,
            // so changes made in CopiesRow are sent. The dismiss comes after the send call.
            val go = remember(store, requests, box, onDismiss) {
                {
                    store.printViaStation(requests.map { it.opId }, box.copies, box.wantBranded)
                    onDismiss()
                }
            }
            Button(
                onClick = go,
                modifier = Modifier.fillMaxWidth().testTagId("stationprint.go"),
                colors = Brand.filledColors(),
            ) { StationPrintUiPrintQuestionClosure(requests, box) }

            Text(
                stringResource(R.string.print_station_note),
                modifier = Modifier.testTagId("stationprint.note"),
                fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The event card's "Print to" section: a read-only note when
 * [StationPrintWords.printToNote] gives one, otherwise the interactive rows.
 */
@Composable
fun ColumnScope.PrintToCard(store: AppStore) {
    // Keyed on the event id, so the refresh reruns when the event changes and is skipped while
    // there is no event.
    LaunchedEffect(store.event?.id) {
        if (store.event != null) store.refreshPrintStations()
    }
    // A reply that has not loaded yet counts as having no stations.
    val stations = store.printStations?.stations.orEmpty()
    val note = StationPrintWords.printToNote(
        store.event != null,
        stations.isNotEmpty(),
    )
    // A non-null note replaces the interactive rows completely.
    if (note != null) {
        // Informational, not a control.
        SettingsRow(
            stringResource(R.string.print_print_to),
            note,
            Modifier.testTagId("settings.printTo"),
        )
    } else {
        PrintToRows(store)
    }
}

/** The interactive list: the event default first, then one row per station. */
@Composable
fun ColumnScope.PrintToRows(store: AppStore) {
    // Nothing is drawn without a loaded reply or with an empty station list, even when this is
    // called directly.
    val reply = store.printStations ?: return
    if (reply.stations.isEmpty()) return
    val choice = store.printRouteChoice
    SettingsRow(
        stringResource(R.string.print_print_to),
        StationPrintWords.choiceStatus(choice, store.printStationsFresh),
        Modifier.testTagId("settings.printTo"),
    )
    // A shown route of null means the event default is selected.
    SettingsChoiceRow(
        label = stringResource(R.string.print_event_default),
        checked = choice.shown == null,
        onClick = remember(store) { { store.choosePrintRoute(null) } },
        tag = "settings.printTo.default",
    )
    for (station in reply.stations) {
        // Selection is matched by station name, so stations that share a name would all appear
        // checked.
        SettingsChoiceRow(
            label = station.name,
            checked = choice.shown == station.name,
            onClick = remember(store, station) { { store.choosePrintRoute(station.name) } },
            tag = "settings.printTo.station",
            sub = StationPrintWords.health(station),
        )
    }
    // The waiting notice is hidden while a route choice is still pending.
    if (!choice.hasPending) {
        StationPrintWords.waitingLine(reply)?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                    .testTagId("settings.printTo.waiting"),
                fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Brand.warnText,
            )
        }
    }
}

/** A settings row that is one choice of several: the label (and a muted [sub]) with a radio mark. */
@Composable
fun SettingsChoiceRow(label: String, checked: Boolean, onClick: () -> Unit, tag: String, sub: String? = null) {
    // The RadioButton has no click handler of its own. The whole row's clickable modifier handles
    // taps, so the row and the mark act as one target.
    SettingsRow(
        label,
        sub,
        Modifier.clickable(onClick = onClick).testTagId(tag),
        trailing = {
            RadioButton(checked, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = Teal))
        },
    )
}
