/*
 * Builds the bottom part of a status hero as a lambda to be drawn inside a column. It draws an
 * optional source row with an icon and text, then a row that holds an optional change link and a
 * details button. The two callbacks run on taps, and the test tags let UI tests find each part.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns a lambda instead of drawing right away, so nothing is drawn until it runs inside a
 * ColumnScope. A null sourceLine skips the first row, and a null change leaves only the details
 * control.
 */
internal fun StatusHeroSourceAndDetailsClosure(
    sourceLine: Block?,
    colors: RedesignColors,
    change: Block?,
    onChangeSource: () -> Unit,
    onDetails: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    // Optional source line: icon for the source key plus its rendered text
    if (sourceLine != null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("redesign.hero.source"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is looked up from the block's key. When no icon maps to that key, the text
            // sits alone at the start of the row.
            val sourceIcon: RIconName? = sourceIconFor(sourceLine.key)
            if (sourceIcon != null) {
                RIcon(name = sourceIcon, size = RIconSize.S, tint = colors.quiet)
            }
            Text(
                text = RedesignText.render(sourceLine),
                modifier = Modifier.weight(1f),
                style = RedesignType.small.copy(color = colors.quiet),
            )
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both branches take the leftover width with weight 1f, so the details control stays at
        // the right edge whether or not the change link is shown.
        if (change != null) {
            RPlainLink(
                RedesignText.render(change),
                onChangeSource,
                Modifier.weight(1f).testTag("redesign.hero.change"),
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        // The minimum height keeps the tap target at least linkMin tall, and role Button marks it
        // as a button for accessibility.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = RedesignDims.linkMin)
                .clickable(role = Role.Button, onClick = onDetails)
                .testTag("redesign.hero.details"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = RedesignText.render("details"),
                style = RedesignType.style("toolbarLabel").copy(color = colors.tealText, fontSize = 16.sp),
            )
            RIcon(name = RIconName.Chevron, size = RIconSize.S, tint = colors.tealText)
        }
    }
}
