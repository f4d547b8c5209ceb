/*
 * Draws the capture setup screen from a single SetupLayout value. The layout's flags decide which
 * sections appear, and its step list is drawn row by row through StepCard. The only state held
 * here is the body's scroll position, so any visible change has to arrive as a new layout. The
 * source cards pass their CaptureSource to onPickSource. The change link calls onChangeSource, the
 * back bar calls onBack, and onClose and onSkip are handed to the bottom bar closure.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soltelix.labscapture.CaptureSource

/**
 * Setup screen: a back bar over a scrolling body (title, sub line, the
 * three source cards when a source must be chosen, the readiness
 * [StepCard]s, the ready / works hero and the change-source link), with a
 * bottom bar when setup is ready or can be waived or skipped.
 */
@Composable
internal fun SetupScreen(
    layout: SetupLayout,
    title: Block?,
    onPickSource: (CaptureSource) -> Unit,
    onChangeSource: () -> Unit,
    onClose: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    val colors = RT.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .testTag("redesign.setup"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The back bar sits outside the scrolling column, so it stays fixed at the top while the
        // body scrolls.
        BackBar(onBack, "redesign.setup.back")
        // weight(1f) gives the scrolling body a bounded height: whatever is left after the back
        // bar and the optional bottom bar. That keeps the bottom bar pinned below the scroll area.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = RedesignDims.pageMargin)
                .padding(bottom = RedesignDims.pageMargin),
            verticalArrangement = Arrangement.spacedBy(RedesignDims.stackGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Screen title, with its font growth capped.
            title?.let { title ->
                Text(
                    text = RedesignText.render(title),
                    style = RedesignType.screenTitle.copy(color = colors.text)
                        .cappedGrowth(1.4f),
                    modifier = Modifier
                        .semantics { heading() }
                        .testTag("redesign.setup.title"),
                )
            }
            // The sub line appears only when the layout supplies one; otherwise nothing takes its
            // place.
            if (layout.sub != null) {
                Text(
                    text = RedesignText.render(layout.sub),
                    style = RedesignType.body.copy(color = colors.quiet),
                    modifier = Modifier.testTag("redesign.setup.sub"),
                )
            }

            // Three source cards.
            if (layout.chooseSource) {
                // The list order fixes the card order: cable, then Wi-Fi, then phone. Each base
                // key prefixes two text keys, so "src.wifi" renders "src.wifi.name" and
                // "src.wifi.desc".
                listOf(
                    CaptureSource.TETHERED to "src.cable",
                    CaptureSource.WIFI_CARD to "src.wifi",
                    CaptureSource.PHONE to "src.phone",
                ).forEach { (source, baseKey) ->
                    val icon = when (source) {
                        CaptureSource.TETHERED -> RIconName.Plug
                        CaptureSource.WIFI_CARD -> RIconName.Wifi
                        CaptureSource.PHONE -> RIconName.Phone
                    }
                    // Each card's test tag comes from the lowercased source name, so WIFI_CARD
                    // gives "redesign.setup.source.wifi_card".
                    SourceCard(
                        icon,
                        RedesignText.render("$baseKey.name"),
                        RedesignText.render("$baseKey.desc"),
                        false,
                        null,
                        { onPickSource(source) },
                        "redesign.setup.source.${source.name.lowercase()}",
                    )
                }
            }

            // Steps render in list order. The number each row shows and tags with comes from the
            // step itself, not from its position in the list.
            layout.steps.forEach { StepCard(it) }

            // ready and works are checked separately. If both are set, both heroes show, one after
            // the other, with the same verdict lines.
            if (layout.ready) {
                RHero(
                    RTone.Ok,
                    RedesignText.render("su.ready"),
                    layout.verdictLines.map { RedesignText.render(it) },
                    Modifier.testTag("redesign.setup.ready"),
                    RIconName.Check,
                )
            }
            if (layout.works) {
                RHero(
                    RTone.Info,
                    RedesignText.render("su.works"),
                    layout.verdictLines.map { RedesignText.render(it) },
                    Modifier.testTag("redesign.setup.works"),
                    RIconName.Camera,
                )
            }
            // The change-source link is the last item in the scrolling body.
            if (layout.showChange) {
                RPlainLink(
                    RedesignText.render("src.line.change"),
                    onChangeSource,
                    Modifier.testTag("redesign.setup.change"),
                )
            }
        }
        // The bottom bar appears when any of the three flags is set. The closure gets the whole
        // layout to decide which buttons it shows.
        if (layout.ready || layout.showWaive || layout.showSkip) {
            RBottomBar(content = SetupScreenBottomButtonsClosure(layout, onClose, onSkip))
        }
    }
}

/**
 * One numbered readiness row: a check when done, the highlighted number when current, a quiet
 * number to do; the title and detail, the instruction as a status line, and the waiting row.
 */
@Composable
private fun StepCard(step: SetupStep) {
    val c = RT.colors
    Row(
        Modifier.fillMaxWidth().testTag("redesign.setup.step.${step.number}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        when (step.state) {
            StepState.Done -> RIcon(RIconName.Check, RIconSize.M, c.tealText)
            StepState.Current -> Box(Modifier.size(28.dp).background(c.tealFill, CircleShape), contentAlignment = Alignment.Center) {
                Text("${step.number}", style = RedesignType.small.copy(color = c.onFill))
            }
            StepState.Todo -> NumberDot(step.number)
        }
        // weight(1f) lets the text column take the row width left over after the marker and the
        // 12dp gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Titles of steps still to do are drawn in the quiet colour, while done and current
            // steps use the full text colour. All titles are semibold.
            Text(
                RedesignText.render(step.title),
                style = RedesignType.body.copy(color = if (step.state == StepState.Todo) c.quiet else c.text, fontWeight = FontWeight.SemiBold),
            )
            // Detail, instruction and waiting lines each render only when non-null, and always in
            // that order.
            step.detail?.let { Text(RedesignText.render(it), style = RedesignType.small.copy(color = c.quiet)) }
            step.instruction?.let { RStatusLine(RTone.Info, RedesignText.render(it)) }
            // The waiting line uses the busy tone with a clock icon, which sets it apart from the
            // info-toned instruction above it.
            step.waiting?.let { RStatusLine(RTone.Busy, RedesignText.render(it), icon = RIconName.Clock) }
        }
    }
}
