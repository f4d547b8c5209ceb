package com.soltelix.labscapture.redesign

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Leave the session: the numbered list, then the primary stay choice and
 * the secondary leave choice. Nothing is shown when the composed layout has
 * no title. */
@Composable
fun LeaveSheet(facts: ClaimFacts, onStay: () -> Unit, onLeave: () -> Unit, onDismiss: () -> Unit) {
    // Rebuilt only when facts differ by equality; the same facts reuse the layout without
    // composing again.
    val layout = remember(facts) {
        LeaveLayout.of(Composer.compose("leaveSheet", facts))
    }
    // Without a title the sheet is not shown at all, so onDismiss, onStay and onLeave can never
    // fire.
    val title = layout.title ?: return
    // Each choice is left out when its block is missing, so the sheet may show none.
    RSheet(title = RedesignText.render(title), onDismiss = onDismiss, body = {
        layout.numbered.forEachIndexed { i, b ->
            Row(
                modifier = Modifier.testTag(
                    // Only the lead line at index 0 gets the "first" tag.
                    if (i == 0 && b === layout.first) "redesign.leave.first" else "redesign.leave.line"
                ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Numbers run 1, 2, 3 by position in numbered, so with no lead line the first
                // present line takes 1.
                NumberDot(i + 1)
                Text(
                    RedesignText.render(b),
                    style = RedesignType.body.copy(color = RT.colors.text),
                    // Nudge the text down to line up with the number dot.
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }, choices = {
        layout.stay?.let { b ->
            RChoice(
                RedesignText.render(b), detail = null,
                onClick = onStay,
                modifier = Modifier.testTag("redesign.leave.stay"),
                style = RChoiceStyle.Primary,
                recommendedLabel = RedesignText.render("rec"),
            )
        }
        layout.go?.let { b ->
            RChoice(
                RedesignText.render(b), detail = layout.goDetail?.let { RedesignText.render(it) },
                onClick = onLeave,
                modifier = Modifier.testTag("redesign.leave.go"),
                style = RChoiceStyle.Secondary,
            )
        }
    })
}
