/*
 * Returns a composable lambda that draws the source picker: an optional note, one SourceCard for
 * each entry of order, a switch button while the picked source differs from current, and a confirm
 * sheet while confirming is true. The caller owns picked and confirming, and the cards, button and
 * sheet all share them. Tapping a card only changes picked. onApply runs either straight from the
 * button or from the sheet's confirm action. When workingNow is true, the button opens the sheet
 * instead of applying.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.soltelix.labscapture.CaptureSource

/** Content of the source page: one card per source, the switch button and the confirm sheet. */
internal fun SourcePageContentClosure(
    modifier: Modifier,
    current: CaptureSource,
    cameraName: String?,
    wifiCardName: String?,
    picked: MutableState<CaptureSource>,
    onApply: (CaptureSource) -> Unit,
    note: Block?,
    order: List<Triple<CaptureSource, RIconName, String>>,
    inUse: Block?,
    workingNow: Boolean,
    confirming: MutableState<Boolean>,
): @Composable () -> Unit = {
    val c = RT.colors
    Column(
        modifier = modifier.fillMaxWidth().testTag("redesign.sourcePage"),
        verticalArrangement = Arrangement.spacedBy(RedesignDims.stackGap),
        horizontalAlignment = Alignment.Start
    ) {
        note?.let { note ->
            Text(
                text = RedesignText.render(note),
                style = RedesignType.body.copy(color = c.quiet)
            )
        }
        // The third Triple element is passed to SourceCard as its last argument, while the card's
        // visible name and description come from the source's .name and .desc text keys.
        order.forEach {
            val (source, asset, desc) = it
            val key = SourceFacts.keyOf(source)
            val name = RedesignText.render(key + ".name")
            val descText = RedesignText.render(key + ".desc")
            val selected = picked.value == source
            // Only the card of the current source gets the inUse subtitle; if inUse is null, no
            // card gets one.
            val subText =
                if (source == current) inUse?.let { sub -> RedesignText.render(sub) } else null
            // Each card's click lambda is remembered per picked and source, so it stays the same
            // object across recompositions.
            SourceCard(
                asset,
                name,
                descText,
                selected,
                subText,
                remember(picked, source) { { picked.value = source } },
                desc,
            )
        }
        // For example, with current TETHERED, picking WIFI_CARD shows the button and picking
        // TETHERED again hides it.
        if (picked.value != current) {
            // The label fills src with the picked source's name, its first letter lowercased by
            // SourceFacts.lc.
            RPrimaryButton(
                RedesignText.render(
                    "so.use",
                    mapOf("src" to
                            SourceFacts.lc(
                                RedesignText.render(SourceFacts.keyOf(picked.value) + ".name")
                            ))
                ),
                remember(workingNow, onApply, picked) {
                    {
                        // While a source is working, ask before switching away from it.
                        if (workingNow) {
                            // The sheet below then appears on the next recomposition, and the
                            // switch happens only if the user confirms there.
                            confirming.value = true
                        } else {
                            onApply(picked.value)
                        }
                    }
                },
                Modifier
                    .padding(top = 4.dp)
                    .testTag("redesign.sourcePage.use"),
                true,
            )
        }
    }

    if (confirming.value) {
        SwitchSourceSheet(
            current,
            picked.value,
            cameraName,
            wifiCardName,
            remember(picked, current) {
                {
                    confirming.value = false
                    // Cancelling also puts picked back to current, so the card highlight returns
                    // and the switch button disappears.
                    picked.value = current
                }
            },
            remember(onApply, picked) {
                {
                    confirming.value = false
                    // picked.value is read when the click happens, so this applies the same source
                    // the sheet was showing.
                    onApply(picked.value)
                }
            },
            remember { { confirming.value = false } },
        )
    }
}
