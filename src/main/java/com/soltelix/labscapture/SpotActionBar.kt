/*
 * Draws a spot's bottom action bar: a white column with a divider above one row of equal-width
 * cells, one cell for each action the caller passes in. SpotActionBar decides which cells exist
 * and wires every click so that beforeAction runs first and the caller's callback runs second.
 * BarButton draws the plain icon-and-caption cells, and HighlightButton draws the star cell with
 * its saving spinner. The only local state is whether the move menu is open. The highlight state
 * and any refusal text come from the HighlightUi the caller passes, and they are redrawn on each
 * recomposition.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom icon bar with equal cells:
 *   Delete · Share Manually · Highlight/Favorite · Move to folder · Print · Quick share
 *
 * Each action is shown only when the caller supplies it; the bar renders nothing when there is
 * no action at all.
 */
@Composable
internal fun SpotActionBar(
    onPrint: (() -> Unit)?,
    onShare: (() -> Unit)?,
    folders: List<FolderDto>,
    currentFolderId: String?,
    onMove: ((String?) -> Unit)?,
    onDelete: (() -> Unit)?,
    /** Runs before any action. */
    beforeAction: () -> Unit,
    highlight: HighlightUi? = null,
    onQuickShare: (() -> Unit)? = null,
) {
    // The Move cell needs both a handler and at least one folder. With an empty folder list it
    // stays hidden even when onMove is given, so moving back to Main is offered only while some
    // folder exists.
    val showMove = folders.isNotEmpty() && onMove != null
    // A bar whose only input is highlight still renders. The return comes before any remember
    // call, so a bar that gains its first action starts with the move menu closed.
    if (onPrint == null && onShare == null && !showMove && onDelete == null && highlight == null && onQuickShare == null) return

    // This flag is set true only by the Move cell. It is reset by dismissing the menu or by
    // choosing any entry in it.
    var moveMenuOpen by remember { mutableStateOf(false) }
    val refusal = highlight?.refusal

    // The dialog stays up for as long as the caller keeps a refusal message in highlight. Both OK
    // and an outside dismissal call onAcknowledgeRefusal, and the dialog disappears only after the
    // caller clears the refusal.
    if (refusal != null) {
        AlertDialog(
            onDismissRequest = highlight.onAcknowledgeRefusal,
            confirmButton = {
                TextButton(
                    onClick = highlight.onAcknowledgeRefusal,
                    modifier = Modifier.testTagId("spot.highlight.refusalOk"),
                ) { Text("OK") }
            },
            title = { Text("Highlight") },
            text = { Text(refusal) },
            modifier = Modifier.testTagId("spot.highlight.refusal"),
        )
    }

    // Inset padding is applied to the inner row, so the divider stays on the top edge of the white
    // area and the extra space lands around the buttons.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .testTagId("spot.actionBar"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = Color(0xFFDDE5EA))
        // Every visible cell has weight 1f, so the present actions share the width equally. For
        // example, with four cells there are three 2dp gaps, and each cell gets a quarter of what
        // is left after those gaps and the 4dp side padding. The cell order is fixed no matter
        // which callbacks are given.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Trash
            if (onDelete != null) {
                // Only Delete uses the red brand tint; every other cell is teal. One click runs
                // beforeAction and then onDelete.
                BarButton(
                    icon = Icons.Filled.Delete,
                    caption = stringResource(R.string.common_delete),
                    tint = Brand.redText,
                    modifier = Modifier.weight(1f).testTagId("spot.delete"),
                ) { beforeAction(); onDelete() }
            }
            // Share Manually
            if (onShare != null) {
                BarButton(
                    icon = Icons.Filled.GpsFixed,
                    caption = stringResource(R.string.spot_share_manually),
                    tint = TealDark,
                    modifier = Modifier.weight(1f).testTagId("spot.shareManually"),
                ) { beforeAction(); onShare() }
            }
            // Taps reach onToggle even while a save is pending. HighlightButton only shows the
            // spinner and does not block the click.
            if (highlight != null) {
                HighlightButton(
                    highlight = highlight,
                    modifier = Modifier.weight(1f),
                ) {
                    beforeAction()
                    highlight.onToggle()
                }
            }
            // onMove is checked again because showMove is a separate value. Without this check the
            // compiler cannot smart-cast onMove to non-null inside the menu lambdas.
            if (showMove && onMove != null) {
                // The Box wraps the cell so the DropdownMenu is anchored to the Move cell's
                // position.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // beforeAction runs when the menu opens, not when an entry is picked. Opening
                    // the menu and then dismissing it still counts as one action.
                    BarButton(
                        icon = Icons.Filled.Folder,
                        caption = stringResource(R.string.spot_move),
                        tint = TealDark,
                        modifier = Modifier.fillMaxWidth().testTagId("spot.move"),
                    ) { beforeAction(); moveMenuOpen = true }
                    DropdownMenu(expanded = moveMenuOpen, onDismissRequest = { moveMenuOpen = false }) {
                        Text(
                            stringResource(R.string.group_move_to),
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color(0xFF4A5C68),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Main stands for the null folder id. It is checked when currentFolderId
                        // is null, and choosing it calls onMove(null). Every entry closes the menu
                        // before calling onMove, and this includes the entry that is already
                        // checked.
                        DropdownMenuItem(
                            text = { Text(if (currentFolderId == null) "✓ Main" else "Main") },
                            onClick = { moveMenuOpen = false; onMove(null) },
                            modifier = Modifier.testTagId("spot.moveTo.main"),
                        )
                        // Folders appear in list order. An entry is checked when its id equals
                        // currentFolderId; with current id "f2", only the folder whose id is "f2"
                        // gets the mark.
                        folders.forEach { folder ->
                            DropdownMenuItem(
                                text = { Text(if (folder.id == currentFolderId) "✓ ${folder.name}" else folder.name) },
                                onClick = { moveMenuOpen = false; onMove(folder.id) },
                                modifier = Modifier.testTagId("spot.moveTo.${folder.id}"),
                            )
                        }
                    }
                }
            }
            if (onPrint != null) {
                BarButton(
                    icon = Icons.Filled.Print,
                    caption = stringResource(R.string.common_print),
                    tint = TealDark,
                    modifier = Modifier.weight(1f).testTagId("spot.print"),
                ) { beforeAction(); onPrint() }
            }
            // Quick share shows the generic Share icon, while Share Manually above uses the
            // GpsFixed icon. Each has its own callback.
            if (onQuickShare != null) {
                BarButton(
                    icon = Icons.Filled.Share,
                    caption = stringResource(R.string.common_share),
                    tint = TealDark,
                    modifier = Modifier.weight(1f).testTagId("spot.quickShare"),
                ) {
                    beforeAction()
                    onQuickShare()
                }
            }
        }
    }
}

@Composable
private fun HighlightButton(
    highlight: HighlightUi,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The state is read once per composition, and both the icon choice and the caption follow that
    // same snapshot.
    val state = highlight.state
    // The whole cell carries a single content description from SpotChromeRules.highlightWords. The
    // icon's own description is null, so screen readers announce the cell once.
    Column(
        modifier = modifier
            .thumbSquare()
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 6.dp)
            .semantics { contentDescription = SpotChromeRules.highlightWords(state) }
            .testTagId("spot.highlight"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The spinner is stacked on the star inside the same centred 24dp box. It is drawn as a
        // small white ring over the star only while state.isPending.
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = if (state.isOn) Icons.Filled.Star else Icons.Outlined.StarBorder,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = TealDark,
            )
            if (state.isPending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(11.dp).testTagId("spot.highlight.saving"),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        }
        // The caption comes from SpotChromeRules.highlightCaption and is held to one line, while
        // BarButton captions may wrap to two.
        Text(
            text = SpotChromeRules.highlightCaption(state),
            color = TealDark,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * The icon has no content description, so the caption text is what accessibility reads for the
 * cell. The icon and caption share one tint. A long caption wraps to at most two centred lines
 * with a 12sp line height.
 */
@Composable
private fun BarButton(
    icon: ImageVector,
    caption: String,
    tint: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .thumbSquare()
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
        Text(
            text = caption,
            color = tint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
            maxLines = 2,
        )
    }
}
