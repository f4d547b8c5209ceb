/*
 * Compose building blocks for the redesigned screens: icons, a tone-colored hero card with a badge
 * and a crossfading word, a bottom bar, buttons, choice rows, a modal sheet and a status line.
 * Colors come from RT.colors, sizes from RedesignDims and text styles from RedesignType, so the
 * components share one look. Large font scales are handled in two ways: titles and tags shrink
 * back through cappedGrowth, and the hero word has its own 1.6x cap. The hero badge instead grows
 * with the font scale, up to 1.6x. The hero word's crossfade becomes an instant swap when
 * rememberReduceMotion reports reduced motion.
 */
package com.soltelix.labscapture.redesign

import android.provider.Settings
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import com.soltelix.labscapture.MotionPreference

/** Cap applied to title growth under large font scales. */
internal const val TITLE_GROWTH_CAP = 1.4f

/** An icon from the redesign set, drawn at one of the fixed sizes; `onDisc` picks the disc variant. */
@Composable
fun RIcon(
    name: RIconName,
    size: RIconSize = RIconSize.M,
    tint: Color = RT.colors.text,
    description: String? = null,
    modifier: Modifier = Modifier,
    onDisc: Boolean = false,
) {
    // Only the vector choice depends on onDisc. The icon is drawn square at size.dp, and a null
    // description leaves it without a spoken label.
    Icon(
        if (onDisc) name.discVector else name.vector,
        description,
        modifier = modifier.size(size.dp),
        tint = tint,
    )
}

/** True when the system animator duration scale asks for reduced motion. */
@Composable
fun rememberReduceMotion(): Boolean {
    // Read on every composition with a default of 1f when the setting is absent. Nothing observes
    // the setting, so a change only shows up when the caller recomposes.
    val scale =
        Settings.Global.getFloat(LocalContext.current.contentResolver, "animator_duration_scale", 1f)
    // The threshold for "reduced" lives in MotionPreference; this function only supplies the raw
    // scale.
    return MotionPreference.reduceMotionEnabled(scale)
}

/** The hero word, crossfading when it changes; it stops growing past a 1.6x font scale. */
@Composable
fun RHeroWord(
    word: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val fontScale = LocalDensity.current.fontScale
    val cap = 1.6f
    val base = RedesignType.heroWord
    // Example: at fontScale 2.0, shrink is 1.6 / 2.0 = 0.8, and the system scale multiplies that
    // back to 0.8 × 2.0 = 1.6 times the base size. At 1.3, shrink stays 1.
    val shrink = if (fontScale > cap) cap / fontScale else 1f
    val style =
        base.copy(
            color = color,
            fontSize = base.fontSize * shrink,
            lineHeight = base.lineHeight * shrink,
        )
    // A 0 ms tween makes the crossfade swap the word at once instead of fading.
    val ms = if (rememberReduceMotion()) 0 else 200
    // The crossfade is keyed on the word string, so an equal word recomposes in place without
    // fading. LineBreak.Heading balances the lines of a wrapped hero word.
    Crossfade(word, modifier, tween(ms), "heroWord") { w ->
        Text(w, style = style.copy(lineBreak = LineBreak.Heading))
    }
}

/** Scales the text down so it grows no further than [cap] times its size under large font scales. */
@Composable
fun TextStyle.cappedGrowth(cap: Float): TextStyle {
    val fontScale = LocalDensity.current.fontScale
    // At or below the cap the style is returned unchanged.
    if (fontScale <= cap) return this
    // Example: cap 1.4 at fontScale 2.0 gives shrink 0.7. A 16sp style becomes 11.2sp, which the
    // system scale renders at 22.4sp, exactly 1.4 × 16.
    val shrink = cap / fontScale
    // An unspecified lineHeight is copied as is, because arithmetic on an unspecified TextUnit is
    // not allowed. A specified one shrinks by the same factor as the font.
    return copy(
        fontSize = fontSize * shrink,
        lineHeight = if (lineHeight.isUnspecified) lineHeight else lineHeight * shrink,
    )
}

/**
 * The small round hero badge. Bad and Wait with their default icons use the bare Material
 * Report / Warning glyphs; the rest draw the icon's disc glyph centered on a tone disc.
 */
@Composable
fun RHeroBadge(
    tone: RTone,
    icon: RIconName,
    modifier: Modifier = Modifier,
) {
    val colors = RT.colors
    val t = colors.tone(tone)
    // Grows with the font scale, up to the cap.
    val cap = 1.6f
    // Example: fontScale 0.85 is coerced to 1, giving 40dp. A scale of 1.3 gives 52dp, and 2.0 or
    // more stops at 64dp.
    val size = 40.dp * LocalDensity.current.fontScale.coerceIn(1f, cap)

    // Bad: the Material Report flag, bare in the bad fill color.
    if (tone == RTone.Bad && icon == RIconName.Bad) {
        // The bare glyph takes the whole badge size. A null description keeps it out of the spoken
        // text, so the hero's words carry the meaning.
        Icon(
            Icons.Filled.Report,
            null,
            modifier = modifier.size(size),
            tint = colors.badFill,
        )
        // The early return skips the disc path below.
        return
    }
    // Wait: the Material Warning triangle, bare in the warn fill color.
    if (tone == RTone.Wait && icon == RIconName.Warn) {
        Icon(
            Icons.Filled.Warning,
            null,
            modifier = modifier.size(size),
            tint = colors.warnFill,
        )
        // Any other icon with the Wait or Bad tone falls through to the disc path.
        return
    }
    // The rest: the disc glyph centered on a tone disc.
    val (disc, glyph) =
        when (tone) {
            // The when is an expression over RTone, so adding a tone forces a new branch here.
            RTone.Ok -> colors.tealFill to colors.onFill
            RTone.Bad -> colors.badFill to colors.onFill
            // Wait is the only filled tone whose glyph uses the tone's text color rather than
            // onFill.
            RTone.Wait -> colors.warnFill to t.text
            // Busy and Info invert the scheme: the disc takes the tone's text color and the glyph
            // is cut out in the surface color.
            RTone.Busy, RTone.Info -> t.text to colors.surface
        }
    Box(
        modifier = modifier.size(size).background(disc, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 60% of the disc, for example 24dp on a 40dp badge.
        Icon(icon.discVector, null, modifier = Modifier.size(size * 0.6f), tint = glyph)
    }
}

/**
 * The hero glyph for a word key, looked up in the generated token table. Falls back to a glyph
 * for the tone when no icon matches.
 */
fun heroIconForKey(
    wordKey: String,
    tone: RTone,
): RIconName {
    // A word key that is absent from the table gives a null token.
    val token = RedesignGenerated.Tokens.heroIcons[wordKey]
    // The first entry in declaration order whose token equals the looked-up value wins.
    RIconName.entries.firstOrNull { it.token == token }?.let { return it }
    // When no entry matches, the tone alone picks the glyph, so every call returns an icon.
    return when (tone) {
        RTone.Ok -> RIconName.Check
        RTone.Bad -> RIconName.Bad
        RTone.Wait -> RIconName.Warn
        RTone.Busy -> RIconName.Upload
        RTone.Info -> RIconName.Info
    }
}

// The state hero: a tone-colored bordered card with an optional badge, the hero word and an
// optional bold `subline`, followed by the reason lines (the first one semibold) and any extra content.
@Composable
fun RHero(
    tone: RTone,
    word: String,
    lines: List<String>,
    modifier: Modifier = Modifier,
    icon: RIconName? = null,
    subline: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    val colors = RT.colors
    val t = colors.tone(tone)
    val shape = RoundedCornerShape(RedesignDims.radiusHero)
    // Order matters here. clip comes before background so the fill follows the rounded shape, and
    // the border is drawn on the clipped box. Padding comes last, so the contents sit inside the
    // border.
    val baseModifier =
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(t.bg)
            .border(BorderStroke(RedesignDims.heroBorder, t.line), shape)
            .padding(RedesignDims.heroPadding)
    // Announced as a polite live region so screen readers pick up state changes.
    Column(
        modifier =
            baseModifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(RedesignDims.heroGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // The badge and the word block share one row, with the badge vertically centered against
        // the word and subline.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The badge is drawn only when the caller passes an icon. Without one, the word starts
            // at the card's edge.
            if (icon != null) RHeroBadge(tone, icon)
            // weight(1f, fill = false) lets the word block shrink and wrap beside the badge
            // without stretching to fill the row.
            Column(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                RHeroWord(word, t.text)
                if (subline != null) {
                    Text(
                        subline,
                        style =
                            RedesignType.body
                                .copy(
                                    color = t.text,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 22.sp,
                                )
                                .cappedGrowth(TITLE_GROWTH_CAP),
                    )
                }
            }
        }
        // Every reason line uses the general text color rather than the tone color, and only index
        // 0 is semibold.
        lines.forEachIndexed { i, s ->
            Text(
                s,
                style =
                    RedesignType.body.copy(
                        color = colors.text,
                        fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Medium,
                    ),
            )
        }
        // Extra content goes in the same column, so it gets the heroGap spacing and is merged into
        // the card's live-region announcement.
        content()
    }
}

/**
 * A full-width footer: a divider line, then the caller's content in a padded column.
 */
@Composable
fun RBottomBar(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = RT.colors
    // The background extends under the navigation bar; navigationBarsPadding() lifts the contents
    // above it.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(colors.bg)
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A 1dp full-width divider is drawn above the padded content and is not inset by the page
        // margins.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.line))
        // The content is inset by the page margins, with 10dp between the items the caller adds.
        Column(
            modifier =
                Modifier.padding(
                    start = RedesignDims.pageMargin,
                    end = RedesignDims.pageMargin,
                    top = 12.dp,
                    bottom = 12.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/**
 * The getter builds a new shape on every access, using radiusButton.
 */
private val buttonShape: RoundedCornerShape
    get() = RoundedCornerShape(RedesignDims.radiusButton)

/**
 * The shared body of the three buttons. When disabled, the fill becomes surface2, the text becomes
 * quiet, any border is dropped and clicks are ignored.
 */
@Composable
private fun RButtonBase(
    text: String,
    onClick: () -> Unit,
    container: Color,
    contentColor: Color,
    border: BorderStroke?,
    big: Boolean,
    enabled: Boolean,
    modifier: Modifier,
) {
    val dims = RedesignDims
    // big picks both the minimum height and the text style.
    val minHeight = if (big) dims.buttonBigMin else dims.buttonMin
    val style = if (big) RedesignType.buttonBig else RedesignType.button
    val shape = buttonShape
    val colors = RT.colors
    val fill = if (enabled) container else colors.surface2
    val fg = if (enabled) contentColor else colors.quiet
    // defaultMinSize lets long or large-scaled text grow the button past its minimum. clip before
    // clickable bounds the ripple to the shape, and padding after clickable keeps the padded area
    // tappable.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = minHeight)
                .clip(shape)
                .background(fill)
                .then(if (border != null && enabled) Modifier.border(border, shape) else Modifier)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = style.copy(color = fg))
    }
}

/**
 * A teal-filled button with onFill text and no border.
 */
@Composable
fun RPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    big: Boolean = false,
    enabled: Boolean = true,
) = RButtonBase(text, onClick, RT.colors.tealFill, RT.colors.onFill, null, big, enabled, modifier)

/**
 * A surface2-filled button with regular text color. When disabled, its fill stays surface2, so
 * only the text color changes.
 */
@Composable
fun RSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    big: Boolean = false,
    enabled: Boolean = true,
) = RButtonBase(text, onClick, RT.colors.surface2, RT.colors.text, null, big, enabled, modifier)

/**
 * A transparent button with a 2dp swline border. When disabled, the border disappears and the fill
 * becomes surface2 like the others.
 */
@Composable
fun ROutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    big: Boolean = false,
    enabled: Boolean = true,
) = RButtonBase(
    text,
    onClick,
    Color.Transparent,
    RT.colors.text,
    BorderStroke(2.dp, RT.colors.swline),
    big,
    enabled,
    modifier,
)

/**
 * A text-only tap target that is always enabled and not stretched to full width. Its minimum is
 * linkMin in both directions.
 */
@Composable
fun RPlainLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dims = RedesignDims
    Box(
        modifier =
            modifier
                .defaultMinSize(minWidth = dims.linkMin, minHeight = dims.linkMin)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(vertical = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text,
            style = RedesignType.style("toolbarLabel").copy(color = RT.colors.tealText, fontSize = 16.sp),
        )
    }
}

/**
 * A tappable card with a title, an optional detail and an optional recommended pill. Primary is
 * teal-filled, and every other style gets the bordered surface look.
 */
@Composable
fun RChoice(
    title: String,
    detail: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: RChoiceStyle = RChoiceStyle.Secondary,
    recommendedLabel: String? = null,
) {
    val colors = RT.colors
    // Any style other than Primary gets the secondary look.
    val primary = style == RChoiceStyle.Primary
    val fill = if (primary) colors.tealFill else colors.surface
    val content = if (primary) colors.onFill else colors.text
    val shape = RoundedCornerShape(RedesignDims.radiusChoice)
    val base =
        modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = RedesignDims.choiceMin)
            .clip(shape)
            .background(fill)
            .then(if (!primary) Modifier.border(BorderStroke(2.dp, colors.swline), shape) else Modifier)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    Column(
        modifier = base,
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = RedesignType.choiceTitle.copy(color = content).cappedGrowth(TITLE_GROWTH_CAP))
        if (detail != null) Text(detail, style = RedesignType.choiceDetail.copy(color = content))
        // The pill's border and text follow the card style, so they stay visible on both the teal
        // fill and the surface.
        if (recommendedLabel != null) {
            Text(
                recommendedLabel,
                modifier =
                    Modifier
                        .padding(top = 2.dp)
                        .clip(CircleShape)
                        .border(
                            BorderStroke(1.5.dp, if (primary) colors.onFill else colors.tealText),
                            CircleShape,
                        ).padding(horizontal = 10.dp, vertical = 3.dp),
                // cappedGrowth keeps the small tag from dominating at large font scales.
                style =
                    RedesignType.small
                        .copy(
                            color = if (primary) colors.onFill else colors.tealText,
                            fontWeight = FontWeight.ExtraBold,
                        ).cappedGrowth(TITLE_GROWTH_CAP),
            )
        }
    }
}

/**
 * The sheet's content (the handle is added by [RSheet]): title, a scrolling body and the choices
 * below it. The height is capped at the screen height minus the status bar and a 16dp margin, so
 * the body scrolls instead of pushing the choices off-screen.
 */
@Composable
internal fun RSheetContent(
    title: String,
    modifier: Modifier = Modifier,
    body: @Composable ColumnScope.() -> Unit,
    choices: @Composable ColumnScope.() -> Unit,
) {
    // The status-bar inset arrives in pixels and is converted to dp with the current density.
    val density = LocalDensity.current
    val topInset = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
    // Example: an 800dp screen with a 24dp status bar allows 800 − 24 − 16 = 760dp.
    val maxHeight = LocalConfiguration.current.screenHeightDp.dp - topInset - 16.dp
    // The height cap covers the navigation-bar padding and the inner padding as well, since
    // heightIn comes before them.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(max = maxHeight)
                .navigationBarsPadding()
                .padding(
                    start = RedesignDims.sheetPadSide,
                    end = RedesignDims.sheetPadSide,
                    top = RedesignDims.sheetPadTop,
                    bottom = RedesignDims.sheetPadBottom,
                ),
        verticalArrangement = Arrangement.spacedBy(RedesignDims.stackGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title stays pinned above the scrolling body.
        Text(
            title,
            style = RedesignType.sheetTitle.copy(color = RT.colors.text).cappedGrowth(TITLE_GROWTH_CAP),
        )
        // The body takes at most the remaining height and scrolls when its content outgrows it.
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(RedesignDims.stackGap),
            horizontalAlignment = Alignment.Start,
            content = body,
        )
        // The choices stay below the scrolling body.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start, content = choices)
    }
}

/**
 * A fully expanded modal sheet in the redesign colors, with a custom pill handle. Dismissal only
 * calls onDismiss, so the caller must stop showing the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RSheet(
    title: String,
    onDismiss: () -> Unit,
    body: @Composable ColumnScope.() -> Unit,
    choices: @Composable ColumnScope.() -> Unit,
) {
    val colors = RT.colors
    // skipPartiallyExpanded: the sheet opens fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val shape =
        RoundedCornerShape(
            topStart = RedesignDims.radiusSheetTop,
            topEnd = RedesignDims.radiusSheetTop,
        )
    // The scrim uses the palette's scrim color, and containerColor and contentColor match the
    // surface and text used inside.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = shape,
        containerColor = colors.surface,
        contentColor = colors.text,
        // tonalElevation = 0 keeps the container color flat, without an elevation tint.
        tonalElevation = 0.dp,
        scrimColor = colors.scrim,
        dragHandle = {
            Box(
                modifier =
                    Modifier
                        .padding(top = 10.dp, bottom = 4.dp)
                        .width(RedesignDims.handleWidth)
                        .height(RedesignDims.handleHeight)
                        .clip(RoundedCornerShape(RedesignDims.radiusHandle))
                        .background(colors.line),
            )
        },
    ) {
        // The sheet's own padding and height cap come from RSheetContent, not from this wrapper.
        RSheetContent(title = title, body = body, choices = choices)
    }
}

/**
 * A compact tone-colored banner with an optional small icon. The text takes the remaining width so
 * long messages wrap instead of pushing the icon out.
 */
@Composable
fun RStatusLine(
    tone: RTone,
    text: String,
    modifier: Modifier = Modifier,
    icon: RIconName? = null,
) {
    val t = RT.colors.tone(tone)
    val shape = RoundedCornerShape(RedesignDims.radiusToast)
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(t.bg)
                .border(BorderStroke(RedesignDims.cardBorder, t.line), shape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon uses the small size and the tone's text color, matching the message.
        if (icon != null) RIcon(icon, RIconSize.S, t.text)
        // weight(1f) makes the text fill the remaining row width, so it wraps beside the icon.
        Text(text, modifier = Modifier.weight(1f), style = RedesignType.statusLine.copy(color = t.text))
    }
}

/**
 * A vertical spacer of stackGap, the same gap used between items in the sheet's stacks.
 */
@Composable
fun RStackGap() {
    Spacer(Modifier.height(RedesignDims.stackGap))
}
