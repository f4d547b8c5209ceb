package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.util.Locale

/** The status dot colour for a level: teal when good, amber when warning, the stranded red
 *  when bad. */
fun statusDotColour(level: TomorrowGalleryLogic.Level): Color = when (level) {
    // BAD shares the Stranded colour used by the cell's "!" mark and the Delete row, so one red
    // means trouble everywhere.
    TomorrowGalleryLogic.Level.GOOD -> Brand.teal
    TomorrowGalleryLogic.Level.WARN -> WarnDot
    TomorrowGalleryLogic.Level.BAD -> Stranded
}

/** The pale-red fill of the Send again strip. */
private val PillBadFill = Color(0xFFFDE8E7)

/** The amber of the warning status dot. */
private val WarnDot = Color(0xFFE8A100)

/** The status pill: a 48dp round tap target holding a coloured status dot; [description] is
 *  its accessible name. */
@Composable
fun TomorrowStatusDot(level: TomorrowGalleryLogic.Level, description: String, onClick: () -> Unit) =
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = description }
            .testTagId("tomorrow.gallery.pill"),
        contentAlignment = Alignment.Center,
    ) {
        // A 12dp dot sits centred in the 48dp target, so the tap area is much larger than what is
        // drawn.
        Box(
            Modifier.size(12.dp).background(statusDotColour(level), CircleShape)
                .testTagId("tomorrow.gallery.pillDot"))
    }

/** The gallery HEADER: the optional Mine/Everyone scope toggle, the filter chip row and the
 *  Select button, on a white band. Nothing is drawn when there is neither a scope nor chips. */
@Composable
fun TomorrowGalleryHeader(
    counts: TomorrowGalleryLogic.Counts,
    filter: TomorrowGalleryLogic.Filter,
    onFilter: (TomorrowGalleryLogic.Filter) -> Unit,
    showChips: Boolean,
    everyone: Boolean?,
    mineLabel: String,
    everyoneLabel: String,
    onScope: (Boolean) -> Unit,
    canSelect: Boolean,
    onSelect: () -> Unit,
) {
    // Returning before the Column means the header takes no space at all, not even the white band.
    if (everyone == null && !showChips) return   // no scope and no chips: the header collapses
    Column(
        Modifier.fillMaxWidth().background(Color.White)
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // ── The two-state scope toggle; the selected side is white.
        if (everyone != null) {
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Color(0xFFDCDFE4)).padding(3.dp),
            ) {
                // Mine (false) always comes first. `everyone` is non-null inside this block, so
                // exactly one side is selected.
                listOf(false to mineLabel, true to everyoneLabel).forEach { (value, label) ->
                    val on = everyone == value
                    // Equal weights split the track in half whatever the label lengths; long
                    // labels are ellipsised rather than widening their side.
                    Box(
                        Modifier.weight(1f).heightIn(min = 40.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (on) Color.White else Color.Transparent)
                            .clickable { onScope(value) }
                            .semantics { selected = on }
                            .testTagId("tomorrow.gallery.scope." + (if (value) "everyone" else "mine")),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label, fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (on) Brand.tealText else MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // With chips, Select sits at the end of the chip row. Without chips, it gets a row of its
        // own, aligned right. Both branches use the tag "gallery.select", and only one of them is
        // ever composed.
        if (showChips) Row(verticalAlignment = Alignment.CenterVertically) {
            // The chip row takes the leftover width and scrolls horizontally; Select sits
            // outside it at the right, so it is never scrolled away.
            Row(
                Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TomorrowGalleryLogic.chips(counts).forEach { chip ->
                    val on = chip == filter
                    val a11yLabel = TomorrowGalleryLogic.chipLabel(chip, counts)
                    // The name is lowercased with Locale.ROOT so the tag does not depend on the
                    // device language. For example, a constant FOO_BAR gives
                    // "tomorrow.gallery.chip.foo_bar".
                    val tag = "tomorrow.gallery.chip." + chip.name.lowercase(Locale.ROOT)
                    // A min-48dp clickable frame owns the selected state and, for icon chips, the
                    // accessible name; the visual pill is drawn inside it.
                    val chipShape = RoundedCornerShape(24.dp)
                    // The selected chip is filled teal with white ink; unselected chips are pale
                    // grey with the default ink.
                    val chipFill = if (on) Brand.tealFill else Color(0xFFEDEFF2)
                    val chipInk = if (on) Color.White else Ink
                    val base = Modifier
                        .heightIn(min = 48.dp)
                        .clip(chipShape)
                        .clickable { onFilter(chip) }
                        .semantics {
                            selected = on
                            // Only icon chips get a description here; a text chip is already named
                            // by its Text, and setting both would announce the label twice.
                            if (TomorrowGalleryLogic.chipIsIcon(chip)) {
                                contentDescription = a11yLabel
                            }
                        }
                        .testTagId(tag)
                    // The frame is at least 48dp tall for touch, while the visible pill inside is
                    // 36dp. Clipping the frame to the rounded shape keeps the ripple inside the
                    // pill outline.
                    Box(base, contentAlignment = Alignment.Center) {
                        if (TomorrowGalleryLogic.chipIsIcon(chip)) {
                            Box(Modifier.size(width = 46.dp, height = 36.dp).clip(RoundedCornerShape(18.dp)).background(chipFill), contentAlignment = Alignment.Center) {
                                Icon(Icons.Filled.Star, contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = if (on) Color.White else Color(0xFFE8A100))
                            }
                        } else {
                            // For text chips the accessibility label doubles as the visible text.
                            Text(a11yLabel,
                                modifier = Modifier.heightIn(min = 36.dp)
                                    .wrapContentHeight(Alignment.CenterVertically)
                                    .clip(RoundedCornerShape(18.dp)).background(chipFill)
                                    .padding(horizontal = 13.dp, vertical = 8.dp),
                                color = chipInk, fontSize = 13.5.sp,
                                fontWeight = FontWeight.SemiBold, maxLines = 1)
                        }
                    }
                }
            }
            // Select is not inside the scrolling Row, so it stays visible however far the chips
            // are scrolled.
            if (canSelect) TextButton(
                onClick = onSelect,
                modifier = thumbSquare(Modifier).testTagId("gallery.select"),
            ) { Text("Select", fontWeight = FontWeight.SemiBold) }
        } else if (canSelect) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onSelect,
                modifier = thumbSquare(Modifier).testTagId("gallery.select"),
            ) { Text("Select", fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * The delivery mark on a gallery cell: a red "!" disc when the photo is stranded, a clock on a
 * white disc while it is waiting or sending, and nothing otherwise. Each mark carries its own
 * accessible name.
 */
@Composable
fun TomorrowCellMark(
    state: DeliveryState,
    modifier: Modifier = Modifier,
) {
    // Both strings are read on every call, whichever branch is drawn.
    val notSent = stringResource(R.string.gallery_not_sent)
    val waiting = stringResource(R.string.gallery_waiting_to_send)
    // Every state other than Stranded, Waiting and Sending draws nothing, so the cell shows no
    // mark.
    when (state) {
        is DeliveryState.Stranded -> Box(
            modifier.size(20.dp).background(Stranded, CircleShape)
                .semantics { contentDescription = notSent },
            contentAlignment = Alignment.Center,
        ) { Text("!", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold) }
        // The waiting pill (white disc + clock), shown for both Waiting and Sending.
        is DeliveryState.Waiting, is DeliveryState.Sending -> Box(
            modifier.size(20.dp).background(Color.White, CircleShape)
                .semantics { contentDescription = waiting },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Schedule, contentDescription = null,
            modifier = Modifier.size(15.dp), tint = Brand.warnText) }
        else -> {}
    }
}

/** The highlighted star mark, a 20dp amber icon named for accessibility. */
@Composable
fun TomorrowStar(modifier: Modifier = Modifier) {
    val highlighted = stringResource(R.string.gallery_highlighted)
    Icon(Icons.Filled.Star, contentDescription = highlighted,
        modifier = modifier.size(20.dp), tint = Color(0xFFFFC61A))
}

/**
 * The full-width "Send again" strip for photos not yet on the server: the count and a note that
 * they are kept on the phone, with the Send again word at the right. The whole strip is the tap
 * target.
 */
@Composable
fun TomorrowSendAgain(count: Int, onSend: () -> Unit) {
    // Padding comes after clickable, so the padded area is part of the tap target and the ripple.
    Row(
        Modifier.fillMaxWidth()
            .background(PillBadFill)
            .clickable(onClick = onSend)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTagId("gallery.resend"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight gives the text column all the width left over, so long copy wraps instead of
        // pushing Send again off the strip.
        Column(Modifier.weight(1f)) {
            Text(
                TomorrowGalleryCopy.notOnServer(count),
                fontSize = 13.5.sp, fontWeight = FontWeight.Bold, color = Ink,
            )
            Text(
                TomorrowGalleryCopy.KEPT_ON_PHONE,
                fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(TomorrowGalleryCopy.SEND_AGAIN, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            color = Brand.redText)
    }
}

/**
 * The long-press dialog: the photo's thumbnail, then one row per action — Spot people,
 * Highlight (or Remove highlight when [starOn]), Print (only when [canPrint]), Share, and
 * Delete in the stranded colour. Each row carries its own `tomorrow.peek.<action>` test tag.
 */
@Composable
fun TomorrowPeek(
    item: RollItem,
    store: AppStore,
    starOn: Boolean,
    canPrint: Boolean,
    onSpot: () -> Unit,
    onHighlight: () -> Unit,
    onPrint: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing by tapping outside or pressing back calls [onDismiss]. None of the row callbacks
    // dismiss the dialog here.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.testTagId("tomorrow.peek"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A null thumbnail leaves only the dark square, keeping the dialog's layout and size
            // unchanged.
            val thumb = store.roll.thumb(item.id)
            Box(
                Modifier.fillMaxWidth().aspectRatio(1f)
                    .clip(RoundedCornerShape(16.dp)).background(Color(0xFF222B31)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Fit scales the whole thumbnail into the square, leaving dark fill at the sides
                // or top and bottom when it is not square.
                if (thumb != null) Image(thumb.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp)).background(Color.White),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PeekRow(TomorrowGalleryCopy.SPOT_PEOPLE, "tomorrow.peek.spot", onClick = onSpot)
                PeekRow(
                    if (starOn) TomorrowGalleryCopy.REMOVE_HIGHLIGHT else TomorrowGalleryCopy.HIGHLIGHT,
                    "tomorrow.peek.highlight", onClick = onHighlight)
                // Print is the only optional row. The other four are always present, in this fixed
                // order.
                if (canPrint) PeekRow(TomorrowGalleryCopy.PRINT, "tomorrow.peek.print", onClick = onPrint)
                PeekRow(TomorrowGalleryCopy.SHARE, "tomorrow.peek.share", onClick = onShare)
                PeekRow(TomorrowGalleryCopy.DELETE, "tomorrow.peek.delete",
                    color = Stranded, onClick = onDelete)
            }
        }
    }
}

// A full-width square.
private fun Modifier.fillMaxSize(): Modifier = fillMaxWidth().aspectRatio(1f)

/** One full-width action row of the peek dialog, at least 52dp tall. */
@Composable
private fun PeekRow(
    label: String, tag: String,
    color: Color = Ink, onClick: () -> Unit,
) = Text(label,
    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        .clickable(onClick = onClick)
        .testTagId(tag)
        .padding(horizontal = 16.dp, vertical = 14.dp),
    color = color, fontSize = 16.sp)

/**
 * The status bottom sheet: a title, the Upload row (its dot coloured by [uploadLevel]), the
 * Camera and Printing rows, and a button that opens the checklist.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TomorrowStatusSheet(
    uploadLine: String,
    uploadLevel: TomorrowGalleryLogic.Level,
    cameraLine: String,
    printingLine: String,
    onChecklist: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
    ) {
        // The bottom padding and the navigation bar inset keep the checklist button clear of the
        // system navigation bar.
        Column(
            Modifier.padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding()
                .testTagId("tomorrow.status.sheet"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(TomorrowGalleryCopy.SHEET_TITLE, fontSize = 17.sp,
                fontWeight = FontWeight.Bold, color = Ink)
            Spacer(Modifier.height(8.dp))
            // Only the Upload dot reflects a level. The Camera and Printing dots are always teal.
            StatusRow(stringResource(R.string.gallery_status_upload), uploadLine,
                statusDotColour(uploadLevel), "tomorrow.status.upload")
            StatusRow(stringResource(R.string.gallery_status_camera), cameraLine, Teal,
                "tomorrow.status.camera")
            StatusRow(stringResource(R.string.gallery_status_printing), printingLine, Teal,
                "tomorrow.status.printing")
            TextButton(onClick = onChecklist,
                modifier = Modifier.testTagId("tomorrow.status.checklist"),
            ) { Text(TomorrowCopy.CHECKLIST) }
        }
    }
}

/** One status row: a coloured leading dot aligned with the heading, then the heading and the
 *  line beneath it. */
@Composable
private fun StatusRow(heading: String, content: String, tint: Color, testTag: String) =
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp).testTagId(testTag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to Top, so the 6dp top padding lowers the 10dp dot toward the middle of
        // the 16sp heading's first line.
        Box(Modifier.padding(top = 6.dp).size(10.dp).background(tint, CircleShape))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(heading, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Ink)
            Text(content, fontSize = 13.5.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

/**
 * Drag-select over a lazy grid: at the start of a horizontal drag and at every move, reports
 * the key of the visible cell under the pointer to [onKey].
 */
fun Modifier.dragToSelect(
    state: LazyGridState,
    onKey: (Any) -> Unit,
): Modifier = pointerInput(state) {
    // Only horizontal drags are claimed, which leaves vertical drags free to scroll the grid.
    // Every move reports a key, so [onKey] receives the same key many times while the pointer
    // stays in one cell and must tolerate repeats. The detector is keyed on [state] only, so it
    // restarts when the grid state changes.
    detectHorizontalDragGestures(
        onDragStart = { offset -> hit(state, onKey, offset) },
        onHorizontalDrag = { change, _ -> hit(state, onKey, change.position) },
    )
}

/** Calls [onKey] with the key of the first visible cell containing [pos], if any. */
private fun hit(state: LazyGridState, onKey: (Any) -> Unit, pos: Offset) {
    // The ranges are half-open, so a point on the edge shared by two cells matches only the right
    // or lower one, and a point in the gap between cells matches none, so nothing is reported.
    // Pointer positions and item offsets are compared directly, which assumes both share one
    // origin; the modifier belongs on the grid itself.
    state.layoutInfo.visibleItemsInfo.firstOrNull { info ->
        pos.x >= info.offset.x && pos.x < info.offset.x + info.size.width &&
            pos.y >= info.offset.y && pos.y < info.offset.y + info.size.height
    }?.let { onKey(it.key) }
}
