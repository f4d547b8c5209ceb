/*
 * Shows the closing screen of a claim. It builds a DoneLayout once per facts value from
 * Composer.compose("done", facts), then draws it inside RedesignTheme. A fixed back bar sits on
 * top, a scrolling body fills the middle, and an optional bottom bar sits below. The layout's
 * branch sets the tone, the icon and whether the body uses the centered verdict disc or the
 * compact title, hero and status arrangement. The body also depends on whether a headline, title
 * and back entry are present.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

/**
 * Terminal screen of a claim. Tone and icon follow the layout's branch
 * (safe, notDone, anything else).
 */
@Composable
fun DoneScreen(
    facts: ClaimFacts,
    onBack: () -> Unit,
    onBackToEvents: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The layout is rebuilt only when facts changes, not on every recomposition. The branch,
    // headline, title, lines and back fields below all come from this one value.
    val layout = remember(facts) { DoneLayout.of(Composer.compose("done", facts)) }
    RedesignTheme {
        val c = RT.colors
        // This flag picks the teal disc and the check disc icon in the centered block. Any other
        // terminal branch gets the tone colour and a camera icon instead.
        val safe = layout.branch == "safe"
        // Safe and keep with a headline get the centered verdict block;
        // every other case keeps the compact arrangement.
        val terminalVerdict = safe || layout.branch == "keep"
        // For example, a "keep" branch lands in the else case, so it gets RTone.Info and
        // RIconName.Info.
        val tone = when (layout.branch) {
            "safe" -> RTone.Ok
            "notDone" -> RTone.Wait
            else -> RTone.Info
        }
        // This icon only reaches RHero. The centered block picks its own icon, and the no-headline
        // status line always uses Info.
        val icon = when (layout.branch) {
            "safe" -> RIconName.Check
            "notDone" -> RIconName.Warn
            else -> RIconName.Info
        }
        // System bar insets are applied here, so the back bar, the body and the bottom bar all
        // stay clear of the status and navigation bars.
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(c.bg)
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTag("redesign.done"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The back bar is placed outside the scrolling column, so it stays in view while the
            // body scrolls.
            BackBar(onBack = onBack, tag = "redesign.done.back")
            // weight(1f) gives this column all height left between the back bar and the optional
            // bottom bar, which keeps the bottom bar pinned. The padding comes after
            // verticalScroll, so the margins scroll with the content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = RedesignDims.pageMargin)
                    .padding(bottom = RedesignDims.pageMargin),
                verticalArrangement = Arrangement.spacedBy(RedesignDims.stackGap),
                horizontalAlignment = Alignment.Start,
            ) {
                if (terminalVerdict && layout.headline != null) {
                    // This spacer pushes the verdict disc down from the back bar, in the centered
                    // arrangement only.
                    Spacer(Modifier.height(48.dp))
                    // Merging descendants makes accessibility services treat the disc, headline
                    // and lines as one node.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("redesign.done.verdict")
                            .semantics(mergeDescendants = true) {},
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(RedesignDims.stackGap),
                    ) {
                        // The disc grows with the font scale, capped at 1.4x.
                        val verdictScale = LocalDensity.current.fontScale.coerceIn(1f, 1.4f)
                        // The multiplier is clamped at both ends: font scale 0.85 keeps 88dp, 1.2
                        // gives 105.6dp, and 2.0 stops at 123.2dp.
                        Box(
                            modifier = Modifier.size(88.dp * verdictScale)
                                .background(if (safe) c.tealFill else c.tone(tone).text, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon stays 52dp while the disc scales. It has no content
                            // description, so the headline text carries the meaning.
                            Icon(
                                imageVector = if (safe) RIconName.Check.discVector else RIconName.Camera.vector,
                                contentDescription = null,
                                modifier = Modifier.size(52.dp),
                                tint = if (safe) c.onFill else c.surface,
                            )
                        }
                        Text(
                            text = RedesignText.render(layout.headline),
                            modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                            style = RedesignType.heroWord.copy(color = c.text, textAlign = TextAlign.Center),
                        )
                        // The first line is set in semibold and the following lines in medium, all
                        // centered under the headline.
                        layout.lines.forEachIndexed { i, line ->
                            Text(
                                text = RedesignText.render(line),
                                style = RedesignType.body.copy(
                                    color = c.text,
                                    fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                ),
                            )
                        }
                    }
                } else {
                    // The title appears only in the compact arrangement. It grows with font scale
                    // up to 1.4x, matching the verdict disc cap.
                    if (layout.title != null) {
                        Text(
                            text = RedesignText.render(layout.title),
                            modifier = Modifier
                                .semantics(mergeDescendants = false) { heading() }
                                .testTag("redesign.done.title"),
                            style = RedesignType.screenTitle.copy(color = c.text).cappedGrowth(1.4f),
                        )
                    }
                    if (layout.headline != null) {
                        val headline = RedesignText.render(layout.headline)
                        // The first line whose key is a hero count becomes the count label;
                        // the remaining lines are the detail.
                        val countBlock = layout.lines
                            .firstOrNull { it.key in RedesignGenerated.Tokens.heroCountKeys }
                        // This stays null when no line has a hero count key, and RHero then gets
                        // no subline.
                        val countLabel = countBlock?.let { RedesignText.render(it) }
                        // Every line whose key is a hero count key is dropped here, not just the
                        // one used as the count label.
                        val detail = layout.lines
                            .filterNot { it.key in RedesignGenerated.Tokens.heroCountKeys }
                            .map { RedesignText.render(it) }
                        // This uses the same test tag as the centered block, so either arrangement
                        // is found as "redesign.done.verdict".
                        RHero(
                            tone = tone, word = headline, lines = detail,
                            icon = icon,
                            subline = countLabel,
                            modifier = Modifier.testTag("redesign.done.verdict"),
                        )
                    } else {
                        // No headline: a single status line with all lines joined.
                        RStatusLine(
                            RTone.Info,
                            text = layout.lines.joinToString(" ") { RedesignText.render(it) },
                            modifier = Modifier.testTag("redesign.done.nothing"),
                            icon = RIconName.Info,
                        )
                    }
                }
            }
            // The bottom bar is drawn only when the layout has a back entry. Because it lies
            // outside the weighted column, it stays fixed below the scrolling body.
            if (layout.back != null) {
                RBottomBar(content = DoneScreenBackToEventsClosure(layout, onBackToEvents))
            }
        }
    }
}
