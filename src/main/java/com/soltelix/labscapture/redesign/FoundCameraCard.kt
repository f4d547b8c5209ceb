/*
 * Builds the events section by composing the "eventsCard" model from the given facts, picking
 * blocks out of it by key, and rendering up to three stacked parts inside RedesignTheme. Whether
 * each part appears depends only on which keys the model holds, so a model with none of them
 * yields an empty column. The composable keeps no state of its own beyond the remembered model,
 * and its only outward effect is calling onUseCamera from the card's button.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * **EventCameraBlock** — Events tab + camera card composed from the
 * "eventsCard" screen model.
 *
 *  - source line: `ev.with` + `src.<id>`.
 *  - found camera card: the primary "use" action (`dx.use`) plus an
 *    optional `dx.next.cable` line.
 *  - quiet `ev.unsent` line beneath, only when that block is present.
 *  - A section whose blocks are missing renders nothing.
 */
@Composable
fun EventCameraBlock(
    facts: ClaimFacts,
    onUseCamera: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on facts, so the model is rebuilt only when a different facts value arrives, not on
    // every recomposition.
    val model = remember(facts) { Composer.compose("eventsCard", facts) }

    // Each lookup takes the first matching block in model order, so a duplicate key after the
    // first is ignored, and a missing key gives null, which hides whatever needs it.
    val withBlockId = model.blocks.firstOrNull { it.key == "ev.with" }
    // Matches by prefix, so whichever "src." block comes first is shown, whatever its id.
    val sourceBlockId = model.blocks.firstOrNull { it.key.startsWith("src.") }
    val foundBlockX = model.blocks.firstOrNull { it.key == "dx.cable" }
    val useBlockX = model.blocks.firstOrNull { it.key == "dx.use" }
    val nextBlockId = model.blocks.firstOrNull { it.key == "dx.next.cable" }
    val unsentBlockId = model.blocks.firstOrNull { it.key == "ev.unsent" }

    RedesignTheme {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .testTag("redesign.eventCamera"),
            verticalArrangement = Arrangement.spacedBy(RedesignDims.stackGap),
        ) {
            // "with" / inherited explicit source
            if (withBlockId != null && sourceBlockId != null) {
                // Merging descendants lets accessibility services read the two texts as one line.
                Row(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .semantics(mergeDescendants = true) {}
                        .testTag("redesign.sourceLine"),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = RedesignText.render(withBlockId),
                        style = RedesignType.statusLine.copy(color = RT.colors.quiet),
                    )
                    // With fill off, the weight lets a long source wrap within the remaining width
                    // without stretching a short one.
                    Text(
                        text = RedesignText.render(sourceBlockId),
                        style = RedesignType.statusLine.copy(color = RT.colors.text),
                        modifier = Modifier.weight(1f, fill = false),
                    )
                }
            }

            // The card needs both "dx.cable" and "dx.use". If either is absent, the whole card,
            // including any "dx.next.cable" text, is skipped.
            if (foundBlockX != null && useBlockX != null) {
                val colors = RT.colors
                val pair = colors.tone(RTone.Ok)
                val shape = RoundedCornerShape(RedesignDims.radiusCard)

                // Clip comes before background so the fill follows the rounded corners. The border
                // reuses the same shape, and the padding comes last so content sits inside the
                // border.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(pair.bg)
                        .border(BorderStroke(RedesignDims.heroBorder, colors.teal), shape)
                        .padding(RedesignDims.heroPadding)
                        .testTag("redesign.found"),
                    verticalArrangement = Arrangement.spacedBy(RedesignDims.heroGap),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Fixed 44dp circle on the surface color, holding the plug icon centred.
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .background(colors.surface, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            RIcon(RIconName.Plug, RIconSize.M, colors.tealText)
                        }
                        // Weight 1f gives the title all width left after the icon and the 12dp
                        // gap. The heading semantics mark it as the card's heading for navigation.
                        Text(
                            text = RedesignText.render(foundBlockX),
                            style = RedesignType.sheetTitle.copy(color = pair.text),
                            modifier = Modifier
                                .weight(1f)
                                .semantics(mergeDescendants = false) { heading() },
                        )
                    }
                    // The primary action.
                    RPrimaryButton(
                        text = RedesignText.render(useBlockX),
                        onClick = onUseCamera,
                        modifier = Modifier.testTag("redesign.found.use"),
                    )
                    // Optional extra line, tinted like the title; it can only show while the card
                    // itself is shown.
                    if (nextBlockId != null) {
                        Text(
                            text = RedesignText.render(nextBlockId),
                            style = RedesignType.statusLine.copy(color = pair.text),
                        )
                    }
                }
            }

            // Independent of the card, so this line can appear even when nothing above it renders.
            if (unsentBlockId != null) {
                Text(
                    text = RedesignText.render(unsentBlockId),
                    style = RedesignType.statusLine.copy(color = RT.colors.quiet),
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
        }
    }
}
