/*
 * Builds the capture-source choice screen and the sheet that confirms a switch, using Compose.
 * SourcePage turns the current source and its connection state into SourceFacts. It asks Composer
 * for a "sourcePage" model and pulls out the note and in-use blocks by key. It then hands them,
 * with the shared picked and confirming state, to SourcePageContentClosure inside RedesignTheme.
 * SourceCard draws one selectable row with radio-button semantics. SwitchSourceSheet builds a
 * "switchSheet" model the same way and shows only the texts whose keys the model holds a block
 * for.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soltelix.labscapture.CaptureSource
import java.util.Locale

/**
 * Source screen: the cards for choosing where photos come from, and the sheet
 * that confirms switching away from the current source.
 */

/**
 * One source card. The selected card uses the Ok tone background and a focus
 * border; [inUse], when given, shows as a badge under the name.
 */
@Composable
fun SourceCard(
    icon: RIconName,
    name: String,
    desc: String,
    selected: Boolean,
    inUse: String?,
    onClick: () -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
) {
    val c = RT.colors
    // One shape object is used for both clip and border, so the fill and the outline follow the
    // same corners.
    val shape = RoundedCornerShape(RedesignDims.radiusChoice)
    // Clip comes before background and clickable, so both the fill and the press ripple stay
    // inside the rounded shape. Padding comes after clickable, so the padded area is part of the
    // touch target.
    Row(
        modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = RedesignDims.choiceMin)
            .clip(shape)
            .background(if (selected) c.tone(RTone.Ok).bg else c.surface)
            .border(
                if (selected) BorderStroke(RedesignDims.heroBorder, c.focus)
                else BorderStroke(RedesignDims.cardBorder, c.line),
                shape,
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 14.dp, vertical = 14.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        RIcon(icon, RIconSize.L, c.tealText)
        // The weight lets the text column take whatever width the icon leaves, so long names wrap
        // instead of pushing the row wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(name, style = RedesignType.choiceTitle.copy(color = c.text))
            // The badge line appears only for a non-null inUse; an empty string still adds a line
            // and its 2dp gap.
            if (inUse != null) {
                Text(
                    inUse,
                    style = RedesignType.small.copy(
                        color = c.tealText, fontWeight = FontWeight.ExtraBold,
                    ),
                )
            }
            Text(desc, style = RedesignType.choiceDetail.copy(color = c.quiet))
        }
    }
}

/**
 * Source screen. The pick starts at [initialPicked], or at [current] when none
 * is given; the screen content is drawn inside [RedesignTheme].
 */
@Composable
fun SourcePage(
    current: CaptureSource,
    workingNow: Boolean,
    cameraName: String?,
    wifiCardName: String?,
    onApply: (CaptureSource) -> Unit,
    modifier: Modifier = Modifier,
    initialPicked: CaptureSource? = null,
) {
    // Keyed on current, so the pick resets whenever current changes. For example, with no
    // initialPicked, a move from TETHERED to PHONE makes the pick PHONE. A change to initialPicked
    // alone does not reset it.
    val picked = remember(current) { mutableStateOf(initialPicked ?: current) }
    // Not keyed, so an open confirmation survives a change of current.
    val confirming = remember { mutableStateOf(false) }

    // Each flag holds only when workingNow is true and current is that flag's source. With
    // workingNow true and current PHONE, both flags are false.
    val facts = remember(current, cameraName, wifiCardName, workingNow) {
        SourceFacts.of(
            source = current,
            cameraName = cameraName,
            cameraConnected = workingNow && current == CaptureSource.TETHERED,
            wifiJoined = workingNow && current == CaptureSource.WIFI_CARD,
            wifiCardName = wifiCardName,
        )
    }
    // The model is rebuilt only when a new facts value is remembered, that is, when one of the
    // four keys above changes.
    val model = remember(facts) { Composer.compose("sourcePage", facts) }
    // A missing block yields null, and with duplicate keys the first block wins.
    val note = model.blocks.firstOrNull { it.key == "so.note" }
    val inUse = model.blocks.firstOrNull { it.key == "inuse" }
    val order = listOf(
        Triple(CaptureSource.TETHERED, RIconName.Plug, "settings.source.tethered"),
        Triple(CaptureSource.WIFI_CARD, RIconName.Wifi, "settings.source.wificard"),
        Triple(CaptureSource.PHONE, RIconName.Phone, "settings.source.phone"),
    )

    // The state holders themselves are passed, not their values, so the content can both read and
    // change the pick and the confirmation flag.
    RedesignTheme(
        SourcePageContentClosure(
            modifier,
            current,
            cameraName,
            wifiCardName,
            picked,
            onApply,
            note,
            order,
            inUse,
            workingNow,
            confirming,
        ),
    )
}

/**
 * Sheet that confirms switching from [current] to [target]. Nothing is shown
 * when the model has no title block.
 */
@Composable
fun SwitchSourceSheet(
    current: CaptureSource,
    target: CaptureSource,
    cameraName: String?,
    wifiCardName: String?,
    onKeep: () -> Unit,
    onSwitch: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike SourcePage, there is no workingNow here: the current source is always treated as
    // connected or joined.
    val facts = remember(current, cameraName, wifiCardName) {
        SourceFacts.of(
            source = current,
            cameraName = cameraName,
            cameraConnected = current == CaptureSource.TETHERED,
            wifiJoined = current == CaptureSource.WIFI_CARD,
            wifiCardName = wifiCardName,
        )
    }
    val model = remember(facts) { Composer.compose("switchSheet", facts) }
    val whatKey = when (current) {
        CaptureSource.TETHERED -> "sw.what.cable"
        CaptureSource.WIFI_CARD -> "sw.what.wifi"
        CaptureSource.PHONE -> "sw.what.phone"
    }
    // Falls back to the source's short name lowercased with Locale.ROOT, so the text does not vary
    // with the device locale.
    val what = RedesignText.render(
        whatKey,
        mapOf("model" to (cameraName ?: SourceFacts.shortName(current).lowercase(Locale.ROOT))),
    )
    // The target's text key is built by adding ".name" to its source key.
    val to = SourceFacts.lc(RedesignText.render(SourceFacts.keyOf(target) + ".name"))

    // Renders [key] only when the model holds a block for it.
    fun text(key: String): String? =
        if (model.blocks.firstOrNull { it.key == key } != null) {
            // The same current-source text fills both the "what" and "cur" placeholders.
            RedesignText.render(key, mapOf("what" to what, "to" to to, "cur" to what))
        } else null

    // With no title block the composable returns before RSheet, so no sheet is drawn. A missing
    // keep or go block leaves that button with an empty label.
    val title = text("sw.title") ?: return
    RSheet(
        title = title,
        onDismiss = onDismiss,
        body = {
            val ps = text("sw.ps")
            if (ps != null) {
                // The body is empty unless the model holds an "sw.ps" block.
                Text(
                    ps,
                    style = RedesignType.body.copy(color = RT.colors.text),
                )
            }
        },
        choices = {
            RChoice(
                text("sw.keep") ?: "",
                text("sw.keepd"),
                onClick = onKeep,
                modifier = Modifier.testTag("redesign.switch.keep"),
                style = RChoiceStyle.Primary,
                RedesignText.render("rec"),
            )
            RChoice(
                text("sw.go") ?: "",
                null,
                onClick = onSwitch,
                modifier = Modifier.testTag("redesign.switch.go"),
                style = RChoiceStyle.Secondary,
            )
        },
    )
}
