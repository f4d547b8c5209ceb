/*
 * Builds the pack-up screen in Compose from ClaimFacts. The facts are composed into a model, the
 * model is reduced to a PackUpLayout, and each optional field of that layout decides whether a
 * title, a verdict hero, a reasons card, a numbered "before" card and a bottom bar appear. One
 * remembered boolean controls the leave sheet: the leave button in the bottom bar sets it, and
 * every LeaveSheet callback clears it. Only the sheet's onLeave path reaches the caller's onLeave.
 * The file also defines the shared card, back bar and number dot, plus the header button that
 * opens the screen.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The pack-up screen. */
@Composable
fun PackUpScreen(
    facts: ClaimFacts,
    eventName: String,
    onBack: () -> Unit,
    onFinish: () -> Unit,
    onLeave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on facts, so the model is rebuilt only when facts changes. The layout is keyed on the
    // model, so recompositions with equal facts reuse both.
    val model = remember(facts) { Composer.compose("packUp", facts) }
    val layout = remember(model) { PackUpLayout.of(model) }
    // Not keyed on facts, so an open leave sheet stays open when facts change. It is passed down
    // to BottomBarContent, which is where it gets set to true.
    val leaving = remember { mutableStateOf(false) }

    RedesignTheme {
        val c = RT.colors
        Column(
            modifier
                .fillMaxSize()
                .background(c.bg)
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTag("redesign.packup"),
        ) {
            BackBar(onBack = onBack, tag = "redesign.packup.back")

            // weight(1f) gives this scrolling column the height left between the back bar and the
            // bottom bar, so the bottom bar stays pinned while the content scrolls.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = RedesignDims.pageMargin)
                    .padding(bottom = RedesignDims.pageMargin),
                verticalArrangement = Arrangement.spacedBy(RedesignDims.stackGap),
            ) {
                if (layout.title != null) {
                    Column {
                        Text(
                            RedesignText.render(layout.title),
                            style = RedesignType.screenTitle.copy(color = c.text).cappedGrowth(1.4f),
                            modifier = Modifier
                                .semantics { heading() }
                                .testTag("redesign.packup.title"),
                        )
                        // The event name is shown only under a title, and a blank name is skipped.
                        if (eventName.isNotBlank()) {
                            Text(eventName, style = RedesignType.small.copy(color = c.quiet))
                        }
                    }
                }

                val word = layout.word
                if (word != null) {
                    // For example, if the sentence key is in heroCountKeys, the text list is empty
                    // and the count slot gets the rendered sentence. Otherwise the list holds that
                    // one line and the count slot is null. With no sentence, the list is empty and
                    // the count slot is null.
                    val sentence = layout.sentence
                    // A counting sentence goes to the hero's count slot; any other sentence becomes a text line.
                    RHero(
                        layout.tone,
                        RedesignText.render(word),
                        listOfNotNull(
                            sentence
                                ?.takeIf { it.key !in RedesignGenerated.Tokens.heroCountKeys }
                                ?.let { RedesignText.render(it) },
                        ),
                        Modifier.testTag("redesign.packup.verdict"),
                        layout.icon,
                        sentence
                            ?.takeIf { it.key in RedesignGenerated.Tokens.heroCountKeys }
                            ?.let { RedesignText.render(it) },
                    )
                } else if (layout.sentence != null) {
                    // Without a word, the sentence stands alone as a bold body line. With neither
                    // a word nor a sentence, nothing is drawn in this slot.
                    Text(
                        RedesignText.render(layout.sentence),
                        style = RedesignType.body.copy(color = c.text, fontWeight = FontWeight.SemiBold),
                        modifier = Modifier.testTag("redesign.packup.nothing"),
                    )
                }

                // Each card is drawn only when its list has entries, so an empty list leaves no
                // empty card behind.
                if (layout.reasons.isNotEmpty()) {
                    QuietCard(Modifier.testTag("redesign.packup.reasons")) {
                        ReasonsContent(layout, c)
                    }
                }

                if (layout.before.isNotEmpty()) {
                    QuietCard(Modifier.testTag("redesign.packup.before")) {
                        BeforeContent(layout, c)
                    }
                }
            }

            // The bar appears if either showFinish is set or a leave label exists.
            // BottomBarContent also needs a non-null finishLabel, so showFinish with a null label
            // and no leave label gives an empty bar.
            if (layout.showFinish || layout.leave != null) {
                RBottomBar {
                    BottomBarContent(layout, onFinish, c, leaving)
                }
            }
        }

        // Every callback clears the flag before anything else, so the sheet closes however it is
        // dismissed. onLeave then calls the caller's onLeave.
        if (leaving.value) {
            LeaveSheet(
                facts = facts,
                onDismiss = { leaving.value = false },
                onLeave = { leaving.value = false; onLeave() },
                onStay = { leaving.value = false },
            )
        }
    }
}

@Composable
fun QuietCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = RT.colors
    // Clip comes before background, so the surface follows the rounded corners. The border is
    // drawn with the same shape, and the padding sits inside it.
    val shape = RoundedCornerShape(RedesignDims.radiusCard)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(BorderStroke(RedesignDims.cardBorder, c.line), shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackBar(onBack: () -> Unit, tag: String) {
    // The bar shows no title, only the back button. Its window insets are zeroed, so it adds no
    // status-bar padding of its own; PackUpScreen applies that padding on its outer column.
    val c = RT.colors
    val label = RedesignText.render("back")
    TopAppBar(
        title = {},
        modifier = Modifier.fillMaxWidth(),
        navigationIcon = {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(48.dp)
                    .testTag(tag),
            ) {
                BackIcon(c, label)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = c.bg,
            scrolledContainerColor = c.bg,
        ),
        windowInsets = WindowInsets(0, 0, 0, 0),
    )
}

@Composable
fun NumberDot(n: Int) {
    val c = RT.colors
    // A 28dp circle on the surface2 colour, with n centred in small quiet text. BeforeContent
    // passes 1-based step numbers.
    Box(
        Modifier
            .size(28.dp)
            .background(c.surface2, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text("$n", style = RedesignType.small.copy(color = c.quiet))
    }
}

/**
 * The entrance point onto pack-up: a bag mark and its label, opening the
 * [PackUpScreen].
 */
@Composable
fun PackUpHeaderButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same rendered label is used both as the visible text and as the contentDescription.
    val label = RedesignText.render("packup")
    // Composes under the Redesign theme itself, so callers need not wrap it.
    RedesignTheme {
        val c = RT.colors
        // defaultMinSize keeps the tap target at least 48dp even when the label is short. Clip
        // comes before clickable, so the press indication follows the rounded shape.
        Row(
            modifier
                .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                .clip(RoundedCornerShape(RedesignDims.radiusButton))
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 8.dp)
                .semantics { contentDescription = label }
                .testTag("redesign.packup.open"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            RIcon(RIconName.Bag, RIconSize.M, c.tealText)
            Text(
                label,
                style = RedesignType.toolbarLabel.copy(color = c.tealText).cappedGrowth(1.4f),
                maxLines = 1,
            )
        }
    }
}

/** The "why" lines under a not-yet or pending verdict. */
@Composable
private fun ReasonsContent(layout: PackUpLayout, c: RedesignColors) {
    // One body Text per reason, in list order.
    layout.reasons.forEach { Text(RedesignText.render(it), style = RedesignType.body.copy(color = c.text)) }
}

/** "Before you leave" and its numbered steps. */
@Composable
private fun BeforeContent(layout: PackUpLayout, c: RedesignColors) {
    // The heading is optional, and the numbered steps are drawn whether or not it exists.
    layout.beforeTitle?.let {
        Text(RedesignText.render(it), style = RedesignType.body.copy(color = c.text, fontWeight = FontWeight.SemiBold))
    }
    layout.before.forEachIndexed { i, b ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Indexes start at 0, so i + 1 numbers the steps from 1. For example, the third step
            // (i = 2) shows 3.
            NumberDot(i + 1)
            // The Row aligns to the top, so the 2dp top padding shifts the step text down relative
            // to the dot.
            Text(RedesignText.render(b), style = RedesignType.body.copy(color = c.text), modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/** Finish with its note, and leaving, which asks first in the [LeaveSheet]. */
@Composable
private fun BottomBarContent(layout: PackUpLayout, onFinish: () -> Unit, c: RedesignColors, leaving: MutableState<Boolean>) {
    val finish = layout.finishLabel
    // The finish button needs both the flag and a label. Its note is drawn only together with the
    // button.
    if (layout.showFinish && finish != null) {
        RPrimaryButton(RedesignText.render(finish), onFinish, Modifier.testTag("redesign.packup.finish"))
        layout.finishNote?.let { Text(RedesignText.render(it), style = RedesignType.small.copy(color = c.quiet)) }
    }
    layout.leave?.let {
        // Leaving does not call onLeave here. It only sets the shared flag, and PackUpScreen then
        // shows the LeaveSheet to ask first.
        ROutlineButton(RedesignText.render(it), { leaving.value = true }, Modifier.testTag("redesign.packup.leave"))
    }
}

/**
 * The arrow is auto-mirrored, and the rendered "back" label is its content description for
 * accessibility.
 */
@Composable
private fun BackIcon(c: RedesignColors, label: String) =
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = label, tint = c.text)
