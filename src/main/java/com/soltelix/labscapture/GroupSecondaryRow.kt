/*
 * Draws a band with an optional "Continue last group" button on the left and a "Groups" button on
 * the right, and shows the sheet each button opens. GroupSecondaryHost keeps one remembered flag
 * per sheet. A tap sets its flag to true, which composes that sheet with the store. The sheet's
 * dismiss lambda sets the flag back to false, which removes the sheet on the next recomposition.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Hosts the group secondary band together with the sheets its buttons open:
 * the all-groups list sheet and the continue-group sheet.
 */
@Composable
fun GroupSecondaryHost(
    store: AppStore,
    isOpen: Boolean,
) {
    // These flags persist across recompositions only while the host stays in composition, because
    // plain remember is used and not rememberSaveable.
    var showGroups by remember { mutableStateOf(false) }
    var showContinue by remember { mutableStateOf(false) }

    GroupSecondaryRow(
        isOpen = isOpen,
        onContinue = { showContinue = true },
        onGroups = { showGroups = true },
    )

    // The sheet is in the tree only while its flag is true, so closing it just means its dismiss
    // callback clears the flag.
    if (showGroups) {
        GroupsListSheet(store, { showGroups = false })
    }
    // This check is independent of showGroups, so if both flags were true both sheets would be
    // composed together.
    if (showContinue) {
        GroupContinueSheet(store, { showContinue = false })
    }
}

/**
 * The group secondary band.
 *
 * Layout (left → right): [Continue last group] ····· [Groups]
 *
 * "Continue last group" is shown only when [GroupSecondaryRowModel.showsContinue]
 * allows it; otherwise a spacer keeps "Groups" trailing.
 */
@Composable
fun GroupSecondaryRow(
    isOpen: Boolean,
    onContinue: () -> Unit,
    onGroups: () -> Unit,
) {
    // SpaceBetween places the first child at the start and the last child at the end, so the Row
    // always needs two children to keep "Groups" trailing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF4F7F9))
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Continue last group — present only when the model allows it.
        if (GroupSecondaryRowModel.showsContinue(isOpen)) {
            // The 48dp minimum height keeps the touch target usable even though the label text is
            // small.
            androidx.compose.material3.TextButton(
                onClick = onContinue,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .semantics {
                        // The label and the hint are joined with ". " so a screen reader announces
                        // the hint after the name.
                        contentDescription =
                            "${GroupSecondaryRowModel.CONTINUE_LABEL}. ${GroupSecondaryRowModel.CONTINUE_HINT}"
                    }
                    .testTagId("group.band.continue"),
            ) {
                Text(
                    text = GroupSecondaryRowModel.CONTINUE_LABEL,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.tertiary,
                )
            }
        } else {
            // This zero-size Spacer fills the first slot, which keeps the "Groups" button pushed
            // to the trailing edge instead of sliding to the start.
            Spacer(modifier = Modifier)
        }

        // "Groups" — trailing, always present.
        androidx.compose.material3.TextButton(
            onClick = onGroups,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .widthIn(min = 48.dp)
                .semantics {
                    // This follows the same label-then-hint pattern as the continue button, so
                    // both buttons are announced consistently.
                    contentDescription =
                        "${GroupSecondaryRowModel.GROUPS_LABEL}. ${GroupSecondaryRowModel.GROUPS_HINT}"
                }
                .testTagId("group.band.groups"),
        ) {
            Text(
                text = GroupSecondaryRowModel.GROUPS_LABEL,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
    }
}
