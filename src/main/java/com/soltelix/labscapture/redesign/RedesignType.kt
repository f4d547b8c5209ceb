/*
 * Turns generated type tokens, looked up by name, into Compose text styles in the bundled Manrope
 * family. Each token's numeric weight must be one of the four bundled weights and its size becomes
 * sp, while line height and tracking fall back to the defaults when unset.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.soltelix.labscapture.R

object RedesignType {
    /**
     * Built on first use, it holds only the weights that the weight mapping below accepts.
     */
    val Manrope by lazy {
        FontFamily(
            Font(R.font.manrope_medium, FontWeight.Medium),
            Font(R.font.manrope_semibold, FontWeight.SemiBold),
            Font(R.font.manrope_bold, FontWeight.Bold),
            Font(R.font.manrope_extrabold, FontWeight.ExtraBold),
        )
    }

    /**
     * A token weight such as 400 throws here instead of falling back to a nearby weight.
     */
    private fun weight(w: Int): FontWeight = when (w) {
        500 -> FontWeight.Medium
        600 -> FontWeight.SemiBold
        700 -> FontWeight.Bold
        800 -> FontWeight.ExtraBold
        else -> throw IllegalArgumentException("weight $w is not bundled")
    }

    fun style(name: String, family: FontFamily = Manrope): TextStyle {
        // getValue throws for a name that is missing from the token map.
        val t = RedesignGenerated.Tokens.type.getValue(name)
        // Line height multiplies the size, so size 16 with a line height of 1.5 gives 24 sp.
        return TextStyle(
            fontFamily = family,
            fontWeight = weight(t.weight),
            fontSize = t.size.sp,
            // Per-token leading; absent line-height keeps the default.
            lineHeight = if (t.lineHeight > 0) (t.size * t.lineHeight).sp
            else TextStyle.Default.lineHeight,
            // Tracking as em-relative letter spacing; absent tracking leaves spacing at the default.
            letterSpacing = if (t.tracking != 0.0) t.tracking.em
            else TextStyle.Default.letterSpacing,
        )
    }

    // Named styles; other tokens stay reachable through [style] by name.
    val heroWord get() = style("heroWord")
    /**
     * Each getter builds a new style on every read.
     */
    val screenTitle get() = style("screenTitle")
    val sheetTitle get() = style("sheetTitle")
    val button get() = style("button")
    val buttonBig get() = style("buttonBig")
    val choiceTitle get() = style("choiceTitle")
    val choiceDetail get() = style("choiceDetail")
    val body get() = style("body")
    val statusLine get() = style("statusLine")
    val small get() = style("small")
    val toolbarLabel get() = style("toolbarLabel")
}
