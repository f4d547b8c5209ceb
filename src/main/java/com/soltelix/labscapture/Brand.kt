package com.soltelix.labscapture

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Single source of truth for the SolteLix visual identity: every screen reads its brand
 * colours from here.
 */
internal object Brand {
    /** Brand teal, `#0DA6B5`. */
    val teal = Color(0xFF0DA6B5)

    /**
     * The teal **button fill** (`#087D8A`), dark enough for white text. Every primary button
     * background reads it through [filledColors].
     */
    val tealFill = Color(0xFF087D8A)

    /**
     * [teal] for text/icons on WHITE surfaces: the same darker shade as [tealFill], since the
     * bright teal does not read on white.
     */
    val tealText = tealFill

    /** Teal text on a LIGHT teal chip, a deeper shade than [tealFill]. */
    val tealChipText = Color(0xFF077681)

    /** Amber warning TEXT (not fills) on white, `#9A5600`. */
    val warnText = Color(0xFF9A5600)

    /** Red text for error words on white, `#B3261E`. Solid red fills are separate. */
    val redText = Color(0xFFB3261E)

    /** The sign-out button fill: a real red that white text can sit on. */
    val signOutRed: Color = Color(0.84f, 0.15f, 0.13f)

    /** Text on the amber capture band: black, since white on the yellow fill does not read. */
    val amberBandText = Color.Black

    /** The blue that marks a photo as INCLUDED in the save tray, `#2F6FED`. */
    val selectedBlue = Color(0xFF2F6FED)

    /** The word on a button that closes without doing anything. */
    val CANCEL: String get() = tr("Cancel", "Cancelar", "Annuler", "Cancelar", "Abbrechen")

    /**
     * Filled primary BUTTON colours: the dark [tealFill] fill with white text; the disabled state
     * dims the fill to 35% and the text to 80%.
     */
    @Composable
    fun filledColors(): ButtonColors = ButtonDefaults.buttonColors(
        containerColor = tealFill,
        contentColor = Color.White,
        disabledContainerColor = tealFill.copy(alpha = 0.35f),
        disabledContentColor = Color.White.copy(alpha = 0.80f)
    )

    /** Linearizes one sRGB channel for the WCAG relative luminance. */
    private fun luminanceLin(v: Float): Double {
        // WCAG treats channel values at or below 0.03928 as linear and raises the rest to the 2.4
        // power, so 0 maps to 0 and 1 maps to 1.
        val x = v.toDouble()
        return if (x <= 0.03928) x / 12.92 else Math.pow((x + 0.055) / 1.055, 2.4)
    }

    /**
     * The three weights sum to 1, so opaque white has luminance 1.0 and black 0.0. Alpha is
     * ignored; flatten translucent colours with [over] first.
     */
    private fun luminance(c: Color): Double =
        0.2126 * luminanceLin(c.red) + 0.7152 * luminanceLin(c.green) + 0.0722 * luminanceLin(c.blue)

    /** WCAG contrast ratio of two colours: 1 (identical) up to 21 (black on white). */
    fun contrast(foreground: Color, background: Color): Double {
        val a = luminance(foreground)
        val b = luminance(background)
        // Taking max over min makes argument order irrelevant. The 0.05 keeps the divisor above
        // zero for black: white on black gives (1 + 0.05) / (0 + 0.05) = 21.
        return (maxOf(a, b) + 0.05) / (minOf(a, b) + 0.05)
    }

    /** WCAG contrast ratio of [c] against opaque white. */
    fun contrastOnWhite(c: Color): Double = contrast(c, Color.White)

    /** Composite [colour] over an opaque [under]; the result is opaque. */
    fun over(colour: Color, under: Color): Color {
        // Only [colour]'s alpha is used, and [under] counts as opaque. For example, [tealFill] at
        // 0.35 over white gives each channel as c * 0.35 + 0.65.
        val a = colour.alpha
        return Color(
            red = colour.red * a + under.red * (1f - a),
            green = colour.green * a + under.green * (1f - a),
            blue = colour.blue * a + under.blue * (1f - a)
        )
    }
}
