package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The camera screen's status surface: one row of chips, the docked strips for what
// needs attention, and the preflight icon.

/**
 * The colours for a chip, derived from its tone: the mark, the words and a light fill
 * of the mark colour.
 */
fun ChipTone.colours() = when (this) {
    ChipTone.OK -> ChipColours(
        mark = Brand.teal,
        words = Brand.tealChipText,
        fill = Brand.teal.copy(alpha = 0.12f),
    )
    // The amber fill sits at 18% opacity against 12% for the other tones, matching the strips'
    // amber background.
    ChipTone.WARN -> ChipColours(
        mark = Amber,
        words = Brand.warnText,
        fill = Amber.copy(alpha = 0.18f),
    )
    ChipTone.BAD -> ChipColours(
        mark = Stranded,
        words = Brand.redText,
        fill = Stranded.copy(alpha = 0.12f),
    )
}

/**
 * The events row: every item is a chip, wrapping onto further lines when it does not
 * fit. An optional [leading] slot comes before the chips; [describe] gives each chip's
 * spoken description.
 */
@Composable
fun StatusChipRow(
    chips: List<StatusChip>,
    onClick: (StatusChip) -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    describe: (StatusChip) -> String? = remember { CaptureStatusUiNoDescriptionClosure },
) {
    // Chips wrap onto new lines instead of scrolling, so a long list grows the row's height.
    FlowRow(
        modifier = modifier.fillMaxWidth().testTagId("capture.statusRow"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // The leading slot, if any, is placed before the chips.
        leading?.let { Box(modifier = Modifier.align(Alignment.CenterVertically)) { it() } }
        // Chips are drawn in list order, after the leading slot.
        chips.forEach { chip ->
            Box(modifier = Modifier.align(Alignment.CenterVertically)) {
                StatusChipView(
                    chip,
                    onClick,
                    description = describe(chip),
                )
            }
        }
    }
}

/**
 * One chip. A chip that opens something is at least 48dp tall and clickable as a
 * button; any other chip is at least 26dp tall and not clickable. Both merge their
 * descendants into one semantics node.
 *
 * A toggle chip also shows a camera icon and announces its live on/off word through
 * `stateDescription`; while it is on it paints a solid fill with white words and dot.
 */
@Composable
private fun StatusChipView(
    chip: StatusChip,
    onClick: (StatusChip) -> Unit,
    description: String?,
) {
    // Fill alphas come from the tone, for example OK fills with the teal mark at 12% opacity.
    val colours = chip.tone.colours()
    // The two words a toggle chip announces for its state.
    val liveOnWord = stringResource(R.string.camera_live_on)
    val liveOffWord = stringResource(R.string.camera_live_off)
    // A toggle chip that is on paints a solid fill picked by its tone; every other chip
    // keeps the tone's light fill.
    val liveOn = chip.toggle && chip.on
    // `colours` is still used for the mark and words, and only the fill is replaced here. For WARN
    // the solid fill reuses the warning text colour.
    val fill = when {
        liveOn -> when (chip.tone) {
            ChipTone.OK -> Brand.tealFill
            ChipTone.WARN -> Brand.warnText
            ChipTone.BAD -> Brand.signOutRed
        }
        else -> colours.fill
    }
    // The outer box carries the minimum height while the pill inside keeps its own height and sits
    // at the start, so an opening chip's tap target reaches 48dp above and below a visibly smaller
    // pill.
    Box(
        modifier = Modifier
            .heightIn(min = if (chip.opens) 48.dp else 26.dp)
            .then(chip.tag?.let { Modifier.testTagId(it) } ?: Modifier)
            .then(
                if (chip.opens) {
                    // This branch adds the button role and the merged semantics together, so the
                    // whole chip is one focusable button.
                    Modifier
                        .clickable(role = Role.Button, onClick = { onClick(chip) })
                        .semantics(mergeDescendants = true) {
                            // A null description leaves the merged children's text as the spoken
                            // label.
                            description?.let { contentDescription = it }
                            // A toggle chip announces whether it is on or off.
                            if (chip.toggle) {
                                // Only toggle chips get a state description; a plain opening chip
                                // announces none.
                                stateDescription = if (chip.on) liveOnWord else liveOffWord
                            }
                        }
                } else {
                    // A chip that does not open only merges its children: the `describe` text and
                    // the toggle's on/off state are applied on opening chips alone, so this chip
                    // is read from its own text.
                    Modifier.semantics(mergeDescendants = true) {}
                },
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // On a live chip the dot and the words turn white against the solid fill.
        val dotColor = if (liveOn) androidx.compose.ui.graphics.Color.White else colours.mark
        // White words need the live chip's solid fill behind them; off chips keep the tone's word
        // colour.
        val wordColor = if (liveOn) androidx.compose.ui.graphics.Color.White else colours.words
        val wordWeight = if (liveOn) FontWeight.Bold else FontWeight.SemiBold
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(fill)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The camera icon is shown on toggle chips only.
            if (chip.toggle) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Filled.CameraAlt,
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .then(Modifier.testTagId("capture.chip.cameraIcon")),
                    tint = if (liveOn) androidx.compose.ui.graphics.Color.White else colours.words,
                )
            }
            Box(modifier = Modifier.size(8.dp).background(dotColor, CircleShape))
            Text(text = chip.text, color = wordColor, fontSize = 12.sp, fontWeight = wordWeight)
            // The chevron is shown on chips that open something and are not toggles.
            if (chip.opens && !chip.toggle) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colours.words,
                )
            }
        }
    }
}

/**
 * The button that opens the preflight checklist. When there is a [problem], the icon
 * is drawn at full ink with an amber dot in its corner, and the button announces that
 * there is something to check.
 */
@Composable
fun ReadyIcon(problem: Boolean, onClick: () -> Unit) {
    val somethingToCheck = stringResource(R.string.camera_something_to_check)
    // `mergeDescendants = false` keeps the icon's own description as a separate node from the
    // state description set on the button.
    IconButton(
        onClick = onClick,
        modifier = thumbSquare(Modifier)
            .testTagId("capture.preflight")
            .semantics(mergeDescendants = false) {
                // Without a problem no state description is set, and the button is announced by
                // the icon's description alone.
                if (problem) stateDescription = somethingToCheck
            },
    ) {
        // The icon is dimmed while there is nothing to check.
        val ink = if (problem) Ink else Ink.copy(alpha = 0.45f)
        Box {
            Icon(
                Icons.Filled.Checklist,
                contentDescription = stringResource(R.string.connect_preflight_before_the_event),
                tint = ink,
            )
            // The amber dot is drawn inside the icon's box at its top end and never changes the
            // button's size.
            if (problem) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(9.dp)
                        .background(Amber, CircleShape)
                        .testTagId("capture.preflight.dot"),
                )
            }
        }
    }
}

/**
 * An amber strip showing [notice] with a dismiss button; nothing is shown while
 * [notice] is null. Changes are announced politely as a live region.
 */
@Composable
fun SaveToPhoneStrip(
    notice: String?,
    onDismiss: () -> Unit,
) {
    // Only null hides the strip. An empty string still shows the amber strip with its dismiss
    // button.
    notice ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Amber.copy(alpha = 0.18f))
            .padding(start = 16.dp, end = 4.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTagId("capture.saveToPhoneStrip"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Brand.warnText,
        )
        Text(
            text = notice,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 8.dp),
            color = Brand.warnText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The 48dp minimum gives the dismiss button a full-size touch target inside a strip whose
        // text padding is only 8dp.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTagId("capture.saveToPhoneStrip.dismiss"),
            colors = ButtonDefaults.textButtonColors(contentColor = Brand.warnText),
        ) { Text(stringResource(R.string.camera_dismiss)) }
    }
}

/**
 * A strip on the stranded colour with the problems' text in white and a dismiss
 * button; nothing is shown while the problems are not visible.
 */
@Composable
fun ProblemStrip(
    problems: CaptureProblems,
    onDismiss: () -> Unit,
) {
    // `visible` alone decides whether the strip shows; `text` is not checked.
    if (!problems.visible) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Stranded)
            .padding(start = 16.dp, end = 4.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTagId("capture.problemStrip"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = androidx.compose.ui.graphics.Color.White,
        )
        Text(
            text = problems.text,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 8.dp),
            color = androidx.compose.ui.graphics.Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // White content colour matches the white icon and words on the stranded background.
        androidx.compose.material3.TextButton(
            onClick = onDismiss,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTagId("capture.problemStrip.dismiss"),
            colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                contentColor = androidx.compose.ui.graphics.Color.White,
            ),
        ) { Text(stringResource(R.string.camera_dismiss)) }
    }
}

/**
 * Everything that needs attention in capture, on one strip.
 *
 * A single item is shown on its own. More than one collapse behind a headline row with
 * the count and a show/hide word; tapping that row expands or collapses the items.
 * Each item has its own dismiss button, which passes the item's key to [onDismiss].
 */
@Composable
fun AttentionStrip(
    items: List<AttentionItem>,
    onDismiss: (String) -> Unit,
) {
    // This return comes before `remember`, so once the list empties the open state is dropped and
    // the strip starts collapsed when items come back. While the list stays non-empty, the state
    // survives changes in count.
    if (items.isEmpty()) return
    // Whether the collapsed list has been opened.
    var expanded by remember { mutableStateOf(false) }
    // A single item is always shown and `expanded` has no effect until there are two or more.
    val showItems = items.size == 1 || expanded
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Amber.copy(alpha = 0.18f))
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTagId("capture.attentionStrip"),
    ) {
        // The headline row, with its count and show/hide word, exists only for two or more items
        // and is the only place that toggles `expanded`.
        if (items.size > 1) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button) { expanded = !expanded }
                    .padding(start = 16.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Brand.warnText,
                )
                // The headline text depends only on the count, never on the items themselves.
                Text(
                    text = AttentionLog.headline(items.size),
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    color = Brand.warnText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(if (expanded) R.string.camera_hide else R.string.camera_show),
                    color = Brand.warnText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Items are drawn in list order.
        if (showItems) items.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With one item its row carries the warning icon; with several the headline
                // carries it and the item rows stay bare.
                if (items.size == 1) {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Brand.warnText,
                    )
                }
                Text(
                    text = item.text,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 8.dp),
                    color = Brand.warnText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Every item's dismiss button shares one test tag and passes its own `key`, so two
                // items with the same key both answer to that one key.
                TextButton(
                    onClick = { onDismiss(item.key) },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTagId("capture.attentionStrip.dismiss"),
                    colors = ButtonDefaults.textButtonColors(contentColor = Brand.warnText),
                ) { Text(stringResource(R.string.camera_dismiss)) }
            }
        }
    }
}
