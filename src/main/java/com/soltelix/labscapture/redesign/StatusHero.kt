package com.soltelix.labscapture.redesign

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag

/** Icon for the hero glyph, chosen by the [HeroModel.word] key and the model's tone. */
fun heroIconFor(model: HeroModel): RIconName = heroIconForKey(model.word.key, RTone.fromWire(model.tone))

/**
 * Host wrapper for the shared hero card. Maps a [HeroModel] onto the shared `RHero`, taking the
 * source line, its change link and the camera count out of the plain sublines and handing them
 * to the card's slots.
 */
@Composable
fun StatusHero(
    model: HeroModel,
    onChangeSource: () -> Unit,
    onDetails: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tone = RTone.fromWire(model.tone)
    // Vibrate once when the tone turns bad (API 30+).
    val view = LocalView.current
    var prev by remember { mutableStateOf<RTone?>(null) }
    LaunchedEffect(tone) {
        // Only a change from a known non-Bad tone counts. The null check keeps a screen that first
        // shows Bad from vibrating, and staying Bad does not vibrate again.
        if (prev != null && prev != RTone.Bad && tone == RTone.Bad) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) view.performHapticFeedback(HapticFeedbackConstants.REJECT)
        }
        // This updates after the check, so the comparison above sees the previous tone.
        prev = tone
    }
    // Pull the source line ("src.line.") and its change link out of the plain sublines.
    val source = model.lines.firstOrNull { it.key.startsWith("src.line.") && it.key != "src.line.change" }
    val change = model.lines.firstOrNull { it.key == "src.line.change" }
    // Camera-count row; its keys come from the shared tokens.
    val countKeys = RedesignGenerated.Tokens.heroCountKeys
    val cameraCount = model.lines.firstOrNull { it.key in countKeys }
    // Identity comparison removes only the picked lines. Equal copies and any further count lines
    // stay in the sublines.
    val sublines = model.lines.filter { it !== source && it !== change && it !== cameraCount }

    RedesignTheme {
        val c = RT.colors
        RHero(
            tone = tone,
            word = RedesignText.render(model.word),
            lines = sublines.map { RedesignText.render(it) },
            icon = heroIconFor(model),
            subline = cameraCount?.let { RedesignText.render(it) },
            content = StatusHeroSourceAndDetailsClosure(source, c, change, onChangeSource, onDetails),
            modifier = modifier.testTag("redesign.hero"),
        )
    }
}

/**
 * The first matching substring wins, so a key containing both "cable" and "wifi" gets Plug.
 */
internal fun sourceIconFor(glyphKey: String): RIconName? = when {
    // Unknown keys map to no icon.
    "cable" in glyphKey -> RIconName.Plug
    "wifi" in glyphKey -> RIconName.Wifi
    "phone" in glyphKey -> RIconName.Phone
    else -> null
}
