/*
 * Shows a tethered Sony camera's setup notice and a dialog listing each setup item with its state.
 * SonyNoticeRow reads the camera's Sony reading, turns it into a notice, and decides whether to
 * draw the notice strip, a card-import button and the setup link. The row holds one piece of
 * state, whether the dialog is open. That flag is set by the link, or once by an effect when setup
 * needs fixing and SonySetupShown agrees. SonySetupDialog is a stateless view of the same reading;
 * it closes only through its onClose callback.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ======================================================================
// Sony setup notice strip and the setup dialog it opens.
//
// The notice strip shows an icon + text in the notice tone's color,
// an optional muted second line, an optional card-import button and
// a teal link that opens the setup dialog below.
// ======================================================================

/** Sony notice strip with the setup-steps link. Shows nothing without a
 *  reading or notice, or when the notice has no message and
 *  [showWhenReady] is false. */
@Composable
fun SonyNoticeRow(tether: TetheredCamera, showWhenReady: Boolean = false) {
    // With no reading the composable emits nothing, and nothing below runs.
    val reading = tether.sonyReading ?: return
    val notice = SonyNotices.of(reading)
    // A null notice yields false here, so setupRelatedNotice is false whenever there is no notice.
    val setupRelatedNotice = notice?.let { SonyNoticeLayout.showMessage(it) } ?: false
    if (notice == null) return
    // The open flag is remembered only after these returns. While the row returns early, the flag
    // is not kept, so it starts false again when the row reappears.
    if (!setupRelatedNotice && !showWhenReady) return
    var open by remember { mutableStateOf(false) }

    // Auto-open the dialog when setup needs fixing and SonySetupShown
    // still allows it, so it doesn't keep popping open after it's closed.
    val context = LocalContext.current
    val setupNeeded = SonySetup.needsFixing(reading)
    // Keyed on setupNeeded, so the effect runs on first composition and again only when that value
    // changes. Because && short-circuits, take() is called only while setup needs fixing. The
    // dialog opens only when take() returns true.
    LaunchedEffect(setupNeeded) {
        if (setupNeeded &&
            SonySetupShown.of(context).take()
        ) {
            open = true
        }
    }

    Column {
        // When showWhenReady lets a notice without a message through, this block is skipped and
        // only the link row below is drawn.
        if (setupRelatedNotice) {
        // notice strip: icon + text inline, muted second line under.
        Row(verticalAlignment = Alignment.Top) {
            // Every tone is matched, so adding a tone breaks these three when blocks until it is
            // handled. ERROR and WARNING share an icon and differ only in color.
            val icon = when (notice.tone) {
                SonyTone.ERROR -> Icons.Filled.Warning
                SonyTone.WARNING -> Icons.Filled.Warning
                SonyTone.INFO -> Icons.Filled.Info
                SonyTone.SUCCESS -> Icons.Filled.CheckCircle
            }
            val iconColor = when (notice.tone) {
                SonyTone.INFO, SonyTone.SUCCESS -> Brand.tealFill
                SonyTone.WARNING -> Brand.warnText
                SonyTone.ERROR -> Stranded
            }
            val textColor = when (notice.tone) {
                SonyTone.INFO -> MaterialTheme.colorScheme.onSurface
                SonyTone.SUCCESS -> TealDark
                SonyTone.WARNING -> Brand.warnText
                SonyTone.ERROR -> Stranded
            }
            Icon(
                icon,
                null,
                modifier = Modifier
                    .padding(top = 1.dp)
                    .size(14.dp),
                tint = iconColor,
            )
            // The two leading spaces form the gap after the 14dp icon, since the Row sets no
            // spacing.
            Text(
                "  ${notice.text}",
                modifier = Modifier.testTagId("tether.sonyNotice"),
                color = textColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        notice.secondLine?.let {
            // The 18dp start padding places the second line under the notice text rather than
            // under the icon.
            Text(
                it,
                modifier = Modifier
                    .padding(start = 18.dp)
                    .testTagId("tether.sonyNoticeSecond"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The import button needs both a shown message and a notice that allows import. A
            // notice with canImport but no message gets no button.
            if (setupRelatedNotice && notice.canImport) {
                Button(
                    onClick = { tether.importMissedShots() },
                    colors = ButtonDefaults.buttonColors(containerColor = Brand.tealFill),
                    modifier = Modifier.thumbHeight().testTagId("tether.sonyCardImport"),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) {
                    Text("Import from card")
                }
            }
            // setup steps link
            Text(
                SonyCopy.SETUP_LINK,
                modifier = Modifier
                    .thumbHeight()
                    .clickable { open = true }
                    .wrapContentHeight(Alignment.CenterVertically)
                    .testTagId("tether.sonySetupLink"),
                color = TealDark,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    // The dialog sits outside the Column and is driven only by open. Close and dismiss both reset
    // it through onClose.
    if (open) {
        SonySetupDialog(reading, onClose = { open = false })
    }
}

// ----------------------------------------------------------------------
// Setup dialog: lists each setup item with its state and, where shown,
// the menu path to change it.
// ----------------------------------------------------------------------

@Composable
fun SonySetupDialog(reading: SonyReading, onClose: () -> Unit) {
    // Items are rebuilt from the reading on each recomposition, so the dialog follows live reading
    // changes while open.
    val items = SonySetup.items(reading)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Set up your camera for live tether") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .testTagId("tether.sonySetupSheet"),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    SonyCopy.SETUP_CABLE_LINE,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Comparing with false shows the card-back line only when pcRemote is known to be
                // off. Null, meaning not known, hides it.
                if (reading.pcRemote == false) {
                    Text(
                        SonyCopy.SETUP_CARD_BACK,
                        modifier = Modifier.testTagId("tether.sonySetupCardBack"),
                        fontSize = 13.sp,
                    )
                }
                // The index goes into each test tag, so tags follow list order. sonySetupItem0 is
                // always the first item returned.
                items.forEachIndexed { i, item ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTagId("tether.sonySetupItem$i"),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val stateIcon = when (item.state) {
                                SonySetupItem.State.OK -> Icons.Filled.CheckCircle
                                SonySetupItem.State.FIX -> Icons.Filled.Warning
                                SonySetupItem.State.NOT_CHECKED -> Icons.Filled.RadioButtonUnchecked
                            }
                            val tint = when (item.state) {
                                SonySetupItem.State.OK -> Brand.tealFill
                                SonySetupItem.State.FIX -> Stranded
                                SonySetupItem.State.NOT_CHECKED -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            // Unlike the notice icon, this one carries stateWords as its content
                            // description, so screen readers announce the state.
                            Icon(stateIcon, contentDescription = item.stateWords, modifier = Modifier.size(18.dp), tint = tint)
                            Text("  ${item.title}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                        // The 26dp start padding matches the 18dp icon plus the two-space title
                        // prefix, so the state and path lines align with the title.
                        Text(
                            item.stateWords,
                            modifier = Modifier.padding(start = 26.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                        // The menu path appears only when the item asks for it. Otherwise only the
                        // title and state words are shown.
                        if (item.showPath) {
                            Text(item.path, modifier = Modifier.padding(start = 26.dp), fontSize = 12.sp)
                        }
                    }
                }
                // These closing lines follow the item list whatever the item states are, including
                // when the list is empty.
                Text(SonyCopy.CARD_SLOT1, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                Text(SonyCopy.SETUP_MENU_NOTE, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                Text(SonyCopy.SETUP_UNPLUG_LINE, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = {
            TextButton(onClick = onClose, modifier = Modifier.testTagId("tether.sonySetupClose")) {
                // Close and dismissal share onClose; the dialog itself keeps no open state.
                Text("Close")
            }
        },
    )
}
