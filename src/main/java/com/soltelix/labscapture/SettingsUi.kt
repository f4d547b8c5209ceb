package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ============================================================================
// SETTINGS UI KIT — the shared visual vocabulary of the settings screen.
//
// White grouped cards, uppercase section headings, hairline dividers and a
// teal accent. Every widget here is a stateless function that takes its
// state and callbacks as parameters and holds nothing.
// ============================================================================

private val CardSurface = Color.White
/**
 * ARGB value: alpha 0x14 is 20 of 255, about 8% black, so the hairline reads as a faint grey on
 * the white card.
 */
private val Hairline = Color(0x14000000)

@Composable
fun SettingsGroupHeading(text: String) {
    Text(
        text = text.uppercase(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
        modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 7.dp)
    )
}

/**
 * A grouped card section — optional uppercase heading above a rounded white
 * card. Rows inside are separated by [SettingsDivider].
 */
@Composable
fun SettingsGroup(
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    if (title != null) SettingsGroupHeading(title)
    // clip must come before background; in the other order the white fill would paint square
    // corners outside the rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CardSurface),
        content = content
    )
}

/** Hairline between two rows inside a [SettingsGroup] (inset past the left edge). */
@Composable
fun SettingsDivider() {
    // The 16dp start inset matches SettingsRow's horizontal padding, so the divider lines up with
    // the row text and leaves the card's left edge open.
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        color = Hairline,
        thickness = 0.5.dp
    )
}

/** A standard settings row: label (+ optional muted sub-line) with a trailing slot. */
@Composable
fun SettingsRow(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    titleColor: Color = Ink,
    trailing: (@Composable RowScope.() -> Unit)? = null
) {
    // The caller's modifier comes first in the chain, ahead of fillMaxWidth and padding, so a
    // clickable passed in by SettingsAction covers the whole padded row, not just the text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 makes the text column take all the width the trailing slot leaves, which pushes
        // the trailing content to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = titleColor, fontSize = 15.sp)
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
        // Invoked with this row's scope so trailing content can use RowScope modifiers such as
        // weight or align.
        trailing?.invoke(this)
    }
}

/** A labelled switch row. With [enabled] false the switch is greyed out unless
 *  [onRefused] is given; then a tap that would switch it off calls [onRefused]
 *  instead of [onChange]. */
@Composable
fun SettingsToggle(
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    testTag: String,
    subtitle: String? = null,
    enabled: Boolean = true,
    onRefused: (() -> Unit)? = null
) {
    SettingsRow(
        title = title,
        subtitle = subtitle,
        trailing = {
            Switch(
                checked = checked,
                // When not enabled, turning the switch off is handed to onRefused
                // so the caller can tell the user why; turning it on still
                // reaches onChange.
                onCheckedChange = {
                    if (enabled) onChange(it) else if (!it) onRefused?.invoke() else onChange(it)
                },
                // Stays interactive while onRefused is set, so refused taps arrive.
                enabled = enabled || onRefused != null,
                modifier = Modifier.testTagId(testTag),
                colors = SwitchDefaults.colors(checkedTrackColor = Teal)
            )
        }
    )
}

/** A tappable action row (label in a tint colour). */
@Composable
fun SettingsAction(
    title: String,
    onClick: () -> Unit,
    testTag: String,
    subtitle: String? = null,
    tint: Color = TealDark,
    enabled: Boolean = true
) {
    SettingsRow(
        title = title,
        subtitle = subtitle,
        titleColor = if (enabled) tint else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .testTagId(testTag)
    )
}

/** A small readout tile for a stat row. Inside a [StatRow] the children are the
 *  RowScope's, so a tile simply takes an equal [weight]. */
@Composable
fun RowScope.StatTile(value: String, label: String) {
    // padding follows background so the Canvas fill covers the vertical padding too; clip comes
    // first so that fill keeps the rounded corners.
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(Canvas)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            value,
            color = Ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Text(
            label.uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.6.sp,
            modifier = Modifier.padding(top = 3.dp)
        )
    }
}

/** A horizontal stat-tile row — a padded [Row] with equal-weight tiles. */
@Composable
fun StatRow(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        content = content
    )
}

/** A small filled status circle; the colour carries the value. [size] is in dp. */
@Composable
fun StateDot(color: Color, size: Int = 9) {
    // The Int is converted with .dp, so the default of 9 gives a 9dp circle.
    Box(Modifier.size(size.dp).background(color, CircleShape))
}

/** A small muted footnote under a group. */
@Composable
fun SettingsFootnote(
    text: String,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    testTag: String? = null
) {
    var modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 6.dp)
    // The test tag is only chained on when one is given; a null tag leaves just the padding.
    if (testTag != null) modifier = modifier.testTagId(testTag)
    Text(text, color = color, fontSize = 11.5.sp, modifier = modifier)
}
