/*
 * Draws the tether status UI in two sizes: a compact strip for the Monitor tab and a full-screen
 * status view. Both read the current state straight from `TetheredCamera` (and, for the strip,
 * from `WifiCardCamera` and `AppStore.enabledSources`) on every composition, so they keep no copy
 * of it. User actions go back to the camera objects: the strip's picker writes `tether.source`,
 * and the status screen's buttons and menu call `TetheredCamera` methods to look again, import or
 * dismiss. The only state this file holds is whether the import menu is open; small helpers at the
 * end format the clock time and the free card space.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Battery0Bar
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.SdCard
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ---- The Monitor tab's bar: a strip that can never cover the gallery -------

/**
 * The Monitor tab's tether bar: a thin full-width strip in its own row.
 *
 * It carries the source picker, shown only when more than one source is
 * enabled (see [AppStore.enabledSources]), and a one-line status for the
 * current source. When there is nothing to choose and the current source is
 * not headless, the bar is not drawn at all.
 */
@Composable
fun TetherBar(
    store: AppStore,
    tether: TetheredCamera,
    wifiCard: WifiCardCamera,
) {
    // Read once per composition; both the picker row and the early return below depend on this
    // list.
    val sources = store.enabledSources
    // A single enabled source gives nothing to choose, so one entry hides the picker and two or
    // more show it.
    val showPicker = sources.size > 1
    // Being headless is what keeps the strip on screen when there is no picker, so a single
    // non-headless source draws nothing.
    val headless = tether.source in HEADLESS_SOURCES

    // Nothing to choose and nothing to report: no strip at all.
    if (!showPicker && !headless) return

    // White background with its own padding, as a separate full-width row; 4dp spacing separates
    // picker, status line and any extra lines the status composables emit.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // When the picker is hidden, the column holds only the status lines for the current
        // source.
        if (showPicker) {
            // Each segment gets `weight(1f)`, so all sources share the width equally whatever
            // their label length.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // `itemShape(index, size)` rounds only the outer corners of the first and last
                // segments. Clicking writes `tether.source` directly, and that same property picks
                // the status line below, so changing the segment swaps the status line.
                sources.forEachIndexed { index, source ->
                    SegmentedButton(
                        selected = tether.source == source,
                        onClick = { tether.source = source },
                        shape = SegmentedButtonDefaults.itemShape(index, sources.size),
                        modifier = Modifier
                            .weight(1f)
                            .testTagId("tether.source.${source.name}"),
                    ) {
                        // The label comes from `source.label` through the small helper at the end
                        // of the file.
                        tetherBarSourceLabel(source)
                    }
                }
            }
        }

        // One status line for the current source: the Wi-Fi card's state, or
        // the cable's connection line.
        if (tether.source == CaptureSource.WIFI_CARD) {
            // `WifiCardStatus` can emit up to three children (its row, the pending line, the error
            // line), and they all land in this column.
            WifiCardStatus(wifiCard)
        } else if (tether.source == CaptureSource.TETHERED) {
            // The small form, with 15dp icon and 11sp text, as opposed to the status screen's big
            // one.
            TetherConnectionLine(tether)
            // One line that tells the truth at a glance, without opening the
            // expanded view.
            if (tether.notReceiving) {
                // Shown only while `notReceiving` is true; it sits under the connection line so
                // the strip shows the problem without opening the status screen.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // `contentDescription` is null because the text next to it carries the
                    // meaning.
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        Modifier.size(14.dp),
                        tint = Stranded,
                    )
                    // The two leading spaces are the gap after the icon. `maxLines = 2` lets the
                    // sentence wrap once on narrow screens instead of being cut after one line.
                    Text(
                        "  Camera is shooting but photos aren't arriving. Replug the cable.",
                        Modifier.testTagId("tether.notReceivingSummary"),
                        color = Stranded,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

/**
 * What is happening on the cable, in one line: which camera is connected (or
 * the link state otherwise) and how many frames came in.
 */
@Composable
private fun TetherConnectionLine(tether: TetheredCamera, big: Boolean = false) {
    // `big` switches the sizes: 20dp icon and 17sp text on the status screen, 15dp and 11sp in the
    // strip.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The colour follows `connectedCameraName` alone, not `state`: Teal when a name is
        // present, Stranded otherwise.
        Icon(
            Icons.Filled.Cable,
            contentDescription = null,
            Modifier.size(if (big) 20.dp else 15.dp),
            tint = if (tether.connectedCameraName != null) Teal else Stranded,
        )
        // With a name the text reads "  Connected: X"; with a null name it falls back to
        // `state.label`. `weight(1f)` lets this text take the leftover width so the imported count
        // stays pinned to the right end.
        Text(
            "  ${tether.connectedCameraName?.let { "Connected: $it" } ?: tether.state.label}",
            Modifier
                .weight(1f)
                .testTagId("tether.state"),
            color = if (tether.connectedCameraName != null) TealDark else Stranded,
            fontSize = if (big) 17.sp else 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // A count of zero hides the label, so it appears only after the first frame has come in.
        if (tether.importedCount > 0) {
            // Smaller in the big form (12sp against the 17sp line) so it reads as secondary.
            Text(
                "${tether.importedCount} imported",
                color = TealDark,
                fontSize = if (big) 12.sp else 11.sp,
            )
        }
    }
}

/**
 * The strip's status for [WifiCardCamera]: the card's state, how many frames
 * were imported and are still pending, and the last error.
 */
@Composable
private fun WifiCardStatus(wifiCard: WifiCardCamera) {
    // Icon, state text and imported count share one row; the pending and error lines below go
    // outside it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both `Connected` and `AwaitingImportChoice` count as connected for colour. `Idle`,
        // `Looking` and `Failed` use the muted surface colour.
        val connected = wifiCard.state is WifiCardCamera.State.Connected ||
            wifiCard.state is WifiCardCamera.State.AwaitingImportChoice
        // Same icon and tint rule as the colour chosen for the text below.
        Icon(
            Icons.Filled.SdCard,
            contentDescription = null,
            Modifier.size(15.dp),
            tint = if (connected) Teal else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Binding `s` smart-casts each branch, so it can read `existingCount`, `firmware` and
        // `message`. This is a `when` expression on the state type with no `else`, so adding
        // another State subtype makes it fail to compile until that subtype gets a branch here.
        val status = when (val s = wifiCard.state) {
            is WifiCardCamera.State.Idle -> "Not connected"
            is WifiCardCamera.State.Looking -> "Looking for the card…"
            is WifiCardCamera.State.AwaitingImportChoice ->
                "Connected - ${s.existingCount} already on the card"
            is WifiCardCamera.State.Connected -> "Connected: firmware ${s.firmware}"
            is WifiCardCamera.State.Failed -> s.message
        }
        // For `Failed`, the message itself is the status, so a long error is cut to one line here.
        Text(
            "  $status",
            Modifier
                .weight(1f)
                .testTagId("wificard.state"),
            color = if (connected) TealDark else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // Like the cable line, a zero count hides the label.
        if (wifiCard.importedCount > 0) {
            // Only the imported count sits on the row; frames still pending get their own line.
            Text(
                "${wifiCard.importedCount} imported",
                color = TealDark,
                fontSize = 11.sp,
            )
        }
    }

    // Emitted after the row, so in the strip it becomes a separate line in `TetherBar`'s column
    // with 4dp spacing.
    if (wifiCard.pendingCount > 0) {
        // Shown only for a positive count; zero hides it.
        Text(
            "${wifiCard.pendingCount} on the card, not pulled yet",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }

    // A null `lastError` draws nothing. A non-null one is shown in full, with no line limit, under
    // the pending line.
    wifiCard.lastError?.let {
        // Uses the same colour literal as the RAW and small-file warnings on the status screen.
        Text(it, color = Color(0xFFB26A00), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

// ---- The tethered status screen: where the carousel sends you -------------

/**
 * The expanded USB status screen, with a header and a way back to the
 * gallery through [onClose].
 *
 * It shows the not-receiving warning, missed shots, the connection line,
 * what is on the USB port, the camera's health, its clock offset, import
 * results, and the menu for importing files already on the card.
 */
@Composable
fun TetheredStatusScreen(tether: TetheredCamera, onClose: () -> Unit) {
    // `remember` keeps the flag across recompositions only, so the menu starts closed each time
    // this screen enters composition again.
    var menuOpen by remember { mutableStateOf(false) }

    // A fixed header row above a scrolling body; only the body scrolls.
    Column(
        Modifier
            .fillMaxSize()
            .background(Canvas),
        verticalArrangement = Arrangement.Top,
    ) {
        // The header stays outside the scroll area, so "View gallery" is always reachable.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` makes the title take the leftover width and pushes the button to the
            // right end.
            Text(
                "Tethered",
                Modifier.weight(1f),
                color = Ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // The only way out of this screen; leaving is up to the caller through `onClose`.
            TextButton(
                onClick = onClose,
                modifier = Modifier.testTagId("tethered.gallery"),
            ) { Text("View gallery") }
        }

        // `verticalScroll` comes before `padding`, so the 20dp padding sits inside the scrolled
        // content and scrolls along with it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The loud warning leads: the camera goes on firing but nothing
            // arrives, and the fix is a replug.
            if (tether.notReceiving) {
                // `background` comes before `padding`, so the rounded red box covers the padded
                // area and the text sits inset inside it.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Stranded, RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                        .testTagId("tether.notReceiving"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // White on the Stranded background; no description, since the text carries the
                    // message.
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        Modifier.size(16.dp),
                        tint = Color.White,
                    )
                    // The two lines stack beside the icon, 8dp from it.
                    Column(Modifier.padding(start = 8.dp)) {
                        // First line: what is wrong.
                        Text(
                            "The camera is taking photos we're not receiving.",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Second line: what to do. Its 0.9 alpha keeps it a little dimmer than the
                        // bold first line.
                        Text(
                            "Unplug the cable and plug it back in. Frames on the card are picked up on reconnect.",
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = 11.sp,
                        )
                    }
                }
            }

            // Shots that were missed while the link was down, with a way to
            // import them or dismiss the notice.
            tether.missedShots?.let { notice ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Teal.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Shown only while `missedShots` is non-null; dismissing or importing is up to
                    // `TetheredCamera`.
                    Icon(
                        Icons.Filled.Download,
                        contentDescription = null,
                        Modifier.size(18.dp),
                        tint = Teal,
                    )
                    // `weight(1f)` lets the text wrap within the leftover width while the Import
                    // button and close icon keep their size.
                    Column(Modifier.weight(1f)) {
                        // The notice carries its own summary text.
                        Text(
                            notice.summary,
                            color = Ink,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // A fixed second line, whatever the notice says.
                        Text(
                            "Not on the server yet.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                        )
                    }
                    // Only calls `importMissedShots()`; whether the notice then clears depends on
                    // what that method does to `missedShots`.
                    Button(
                        onClick = { tether.importMissedShots() },
                        modifier = Modifier.testTagId("tether.importMissed"),
                        colors = ButtonDefaults.buttonColors(containerColor = Teal),
                    ) { Text("Import") }
                    // The only control here without visible text, so it gets "Dismiss" as its
                    // accessibility description.
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "Dismiss",
                        Modifier
                            .size(16.dp)
                            .clickable { tether.dismissMissedShots() }
                            .testTagId("tether.dismissMissed"),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The big form of the same line the strip shows.
            TetherConnectionLine(tether, big = true)

            // The port readout appears only while no camera name is known and disappears once one
            // connects.
            if (tether.connectedCameraName == null) {
                // What the last look at the USB port found, as a notice of its
                // own rather than as one word on a button.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF2F5F7), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Adds the time only when `lastLookedAt` is set, e.g. "On the USB port at
                    // 14:03:22"; while it is null the header reads just "On the USB port".
                    Text(
                        "On the USB port" +
                            (tether.lastLookedAt?.let { " at ${clockTime(it)}" } ?: ""),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // An empty sightings list gets a fixed explanation instead of a blank box.
                    if (tether.sightings.isEmpty()) {
                        // The test tag lets tests tell this empty state apart from a list of
                        // sightings.
                        Text(
                            "Nothing. The phone is in host mode but no device has enumerated.",
                            Modifier.testTagId("tether.sightings.empty"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                        )
                    } else {
                        // Everything seen on the bus, one line each; cameras
                        // are highlighted.
                        tether.sightings.forEach { s ->
                            Text(
                                s.line,
                                color = if (s.isCamera) TealDark else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                    // Inside the box, so it is offered both when nothing was found and when
                    // non-camera devices were. It only calls `lookAgain()`; the new readout comes
                    // through `sightings` and `lastLookedAt`.
                    TextButton(
                        onClick = { tether.lookAgain() },
                        modifier = Modifier.testTagId("tether.lookAgain"),
                    ) { Text("Look again") }
                }
            }

            // Battery, shots left and card space, shown only when a camera is
            // connected and reports any of them.
            val health = tether.health
            // Needs both a camera name and a non-empty health report.
            if (tether.connectedCameraName != null && !health.isEmpty) {
                // Each of the three fields is nullable and drawn on its own, so a camera may show
                // one, two or all three.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Battery reading, when the camera reports one.
                    health.batteryPercent?.let {
                        // Icon and percentage sit together as one item.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The limit is inclusive: 15 gives the empty icon and Stranded tint,
                            // and 16 gives the full icon in the muted colour.
                            Icon(
                                if (it <= 15) Icons.Filled.Battery0Bar else Icons.Filled.BatteryFull,
                                contentDescription = null,
                                Modifier.size(16.dp),
                                tint = if (it <= 15) Stranded else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The value is shown as is, e.g. " 42%".
                            Text(" $it%", color = Ink, fontSize = 14.sp)
                        }
                    }
                    // Shots left, when reported.
                    health.shotsRemaining?.let {
                        // Same icon-and-text layout as the battery item.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Always the muted tint; shots left has no low threshold here.
                            Icon(
                                Icons.Filled.PhotoLibrary,
                                contentDescription = null,
                                Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The value is shown as is, e.g. " 250 shots".
                            Text(" $it shots", color = Ink, fontSize = 14.sp)
                        }
                    }
                    // Free card space, when reported.
                    health.freeBytes?.let {
                        // Same layout again.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The same card icon the Wi-Fi status row uses.
                            Icon(
                                Icons.Filled.SdCard,
                                contentDescription = null,
                                Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Formatting is in `cardSpace`, e.g. 5,368,709,120 bytes becomes " 5.0
                            // GB free".
                            Text(" ${cardSpace(it)}", color = Ink, fontSize = 14.sp)
                        }
                    }
                }
            }

            // The camera's clock offset, shown only when it is worth
            // correcting.
            tether.clockOffsetSeconds?.let { offset ->
                if (CameraClock.isWorthCorrecting(offset)) {
                    // Drawn only when `isWorthCorrecting` accepts the offset; smaller offsets show
                    // nothing.
                    Column {
                        // The wording of the offset comes from `CameraClock.describe`.
                        Text(
                            "This camera's clock is ${CameraClock.describe(offset)}.",
                            Modifier.testTagId("tether.clockWarning"),
                            color = Amber,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Explains that the phone corrects photos as they arrive, while the
                        // camera's own files stay wrong until its clock is set.
                        Text(
                            "Photos are being corrected as they arrive, so they will sort right here. Set the clock on the camera so your own files are right too.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                        )
                    }
                }
            }

            // A null summary draws nothing; there is no placeholder.
            tether.lastImportSummary?.let {
                // Tagged so tests can read the summary text.
                Text(
                    it,
                    Modifier.testTagId("tether.importSummary"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }

            // Zero hides the line, so it appears only after at least one RAW file was skipped.
            if (tether.rawSkippedCount > 0) {
                // Gives both the count and the camera setting that avoids skips.
                Text(
                    "${tether.rawSkippedCount} RAW file(s) skipped. Set the camera to JPEG (or RAW+JPEG) in its image-quality menu.",
                    color = Color(0xFFB26A00),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Same rule for files rejected as too small.
            if (tether.suspiciouslySmallCount > 0) {
                // Says these files were skipped, not delivered.
                Text(
                    "${tether.suspiciouslySmallCount} file(s) arrived too small to be the real photo and were skipped, not delivered.",
                    color = Color(0xFFB26A00),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Importing files already on the card, over a chosen time window.
            if (tether.connectedCameraName != null) {
                // The Box gives the `DropdownMenu` the button as its anchor, so the menu opens at
                // the button.
                Box(contentAlignment = Alignment.TopStart) {
                    // Only opens the menu; the import starts from an item.
                    TextButton(
                        onClick = { menuOpen = true },
                        modifier = Modifier.testTagId("tether.importMenu"),
                    ) { Text("Import existing files…") }
                    // Tapping outside or pressing back closes it without importing.
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                    ) {
                        // Offered first, when there is a previous import to
                        // resume from.
                        tether.resumeOptionLabel?.let { label ->
                            DropdownMenuItem(
                                text = { resumeOptionLabelText(label) },
                                onClick = {
                                    menuOpen = false
                                    tether.importExistingContents(
                                        Ptp.ImportWindow.SinceLastImport
                                    )
                                },
                            )
                        }
                        // Each item closes the menu first and then hands one `Ptp.ImportWindow` to
                        // `importExistingContents`; this one passes `Hours(4)`.
                        DropdownMenuItem(
                            text = { Text("Everything since 4am today") },
                            onClick = {
                                menuOpen = false
                                tether.importExistingContents(
                                    Ptp.ImportWindow.Hours(4)
                                )
                            },
                        )
                        // Passes a one-day window.
                        DropdownMenuItem(
                            text = { Text("Everything since yesterday") },
                            onClick = {
                                menuOpen = false
                                tether.importExistingContents(
                                    Ptp.ImportWindow.Days(1)
                                )
                            },
                        )
                        // Passes a three-day window.
                        DropdownMenuItem(
                            text = { Text("Everything from the last 3 days") },
                            onClick = {
                                menuOpen = false
                                tether.importExistingContents(
                                    Ptp.ImportWindow.Days(3)
                                )
                            },
                        )
                        // Sets the whole-card option apart from the time-window options.
                        HorizontalDivider()
                        // No time limit: passes `FullCard`.
                        DropdownMenuItem(
                            text = { Text("Everything on the card") },
                            onClick = {
                                menuOpen = false
                                tether.importExistingContents(
                                    Ptp.ImportWindow.FullCard
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/** A source's name in the picker. */
@Composable
private fun tetherBarSourceLabel(source: CaptureSource) = Text(source.label)

/** The resume entry of the import menu, under [label]. */
@Composable
private fun resumeOptionLabelText(label: String) = Text(label)

/** The wall-clock time (HH:mm:ss) the phone last looked, for the port readout. */
private fun clockTime(millis: Long): String =
    SimpleDateFormat("HH:mm:ss", Locale.US)
        .format(Date(millis))

/**
 * Free card space the way a photographer reads it: gigabytes while there are
 * any, megabytes at the end.
 */
private fun cardSpace(bytes: Long): String {
    // 1,073,741,824 is 2^30, so these are binary gigabytes; the MB branch likewise divides by
    // 2^20.
    val gb = bytes / 1_073_741_824.0
    // The branches are checked from large to small.
    return when {
        // From 10 GB up, it rounds to a whole number: 12,884,901,888 bytes is 12.0, giving "12 GB
        // free".
        gb >= 10 -> "${Math.round(gb)} GB free"
        // From 1 up to 10 GB it keeps one decimal; `Locale.US` makes the decimal separator a point
        // on any device. Below 1 GB it falls to megabytes: 524,288,000 bytes gives "500 MB free".
        gb >= 1 -> "%.1f GB free".format(Locale.US, gb)
        else -> "${Math.round(bytes / 1_048_576.0)} MB free"
    }
}
