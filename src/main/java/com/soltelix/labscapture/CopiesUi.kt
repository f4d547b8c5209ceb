/*
 * Shows and edits the copy count of a PrintBox. The stored layout is read once. A one-off effect
 * then pulls an out-of-range count back in through PrintBox.chooseCopies. After that, either the
 * stepper or the row of number buttons draws box.copies. Both hand a new count back through that
 * same chooseCopies, so the PrintBox stays the only holder of the count.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The run's copies in the layout this phone keeps ([CopiesLayoutStore]): plus and
 * minus, or number buttons. The count is clamped to what the layout offers.
 */
@Composable
fun CopiesRow(box: PrintBox) {
    val context = LocalContext.current
    // With no keys, remember reads the layout once for as long as the row stays composed, so a
    // layout changed elsewhere shows only after the row leaves and re-enters composition.
    val layout = remember { CopiesLayoutStore.read(context) }
    // A Unit key makes this run once, on first composition, so it only corrects the starting
    // count; later changes come from the buttons.
    LaunchedEffect(Unit) {
        val clamped = layout.clamp(box.copies)
        // Writes back only when clamping moved the value, so an in-range count causes no extra
        // update.
        if (clamped != box.copies) box.chooseCopies(clamped)
    }
    when (layout) {
        // The stepper is pushed to the right edge of a full-width row, while the button row
        // spreads across the width itself.
        CopiesLayout.STEPPER -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            PrintCopiesStepper(box.copies, box::chooseCopies)
        }
        CopiesLayout.BUTTONS -> PrintCopiesButtons(box.copies, box::chooseCopies)
    }
}

/** Minus, the count, plus; bounded by [CopiesChips]. */
@Composable
fun PrintCopiesStepper(copies: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The lambda passes copies - 1 unchecked; the enabled flag is what keeps the count from
        // stepping past CopiesChips' bounds.
        OutlinedButton(
            onClick = { onChange(copies - 1) },
            enabled = CopiesChips.canFewer(copies),
            modifier = Modifier.testTagId("print.copies.fewer"),
        ) { Text("−") }
        // plural chooses between the singular and plural phrases by copies, and each tr call
        // carries the same phrase in five languages.
        Text(
            plural(
                copies,
                tr("1 copy", "1 copia", "1 copie", "1 cópia", "1 Kopie"),
                tr("$copies copies", "$copies copias", "$copies copies", "$copies cópias", "$copies Kopien"),
            ),
            Modifier.testTagId("print.copies"),
            color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
        OutlinedButton(
            onClick = { onChange(copies + 1) },
            enabled = CopiesChips.canMore(copies),
            modifier = Modifier.testTagId("print.copies.more"),
        ) { Text("+") }
    }
}

/** One button per count, 1 to [CopiesLayout.BUTTONS]' most; the chosen one is filled. */
@Composable
fun PrintCopiesButtons(copies: Int, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The range is inclusive, so a maxCopies of 4 would give buttons 1, 2, 3 and 4.
        for (n in 1..CopiesLayout.BUTTONS.maxCopies) {
            // weight(1f) on every button shares the row's width equally between them.
            val modifier = Modifier.weight(1f).testTagId("print.copies.$n")
            // Only the current count gets the filled style, so a count outside the range leaves
            // every button outlined.
            if (n == copies) {
                Button(onClick = { onChange(n) }, modifier = modifier, colors = Brand.filledColors()) { Text("$n") }
            } else {
                // Tapping the already-chosen count is not possible here, but any outlined tap
                // reports n even if it equals nothing new.
                OutlinedButton(onClick = { onChange(n) }, modifier = modifier) { Text("$n") }
            }
        }
    }
}
