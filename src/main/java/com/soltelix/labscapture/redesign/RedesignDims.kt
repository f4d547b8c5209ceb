/*
 * Turns named entries from the generated token tables into Dp values, looking each one up again on
 * every read rather than caching it. Each getter casts the table value to Number and then to
 * Float, so whole-number and fractional tokens both work. A missing key fails at the first read.
 * The grab-handle size is the one part that is fixed in code and not taken from the tables.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Radii, spacing, tap targets and borders read from the generated token tables. */
object RedesignDims {
    /**
     * The three helpers differ only in which table they read. A name missing from that table makes
     * getValue throw NoSuchElementException, and a value that is not a number fails the cast.
     */
    private fun r(n: String): Dp = Dp((RedesignGenerated.Tokens.radii.getValue(n) as Number).toFloat())
    private fun sp(n: String): Dp = Dp((RedesignGenerated.Tokens.spacing.getValue(n) as Number).toFloat())
    private fun tt(n: String): Dp = Dp((RedesignGenerated.Tokens.tapTargets.getValue(n) as Number).toFloat())

    val radiusHero get() = r("hero");    val radiusCard get() = r("card")
    val radiusChoice get() = r("choice"); val radiusButton get() = r("button")
    val radiusToast get() = r("toast");  val radiusSheetTop get() = r("sheetTop")
    val radiusHandle get() = r("grabHandle")

    val pageMargin get() = sp("pageMargin"); val heroPadding get() = sp("heroPadding")
    val heroGap get() = sp("heroGap");      val stackGap get() = sp("stackGap")
    val sheetPadTop get() = sp("sheetPadTop"); val sheetPadSide get() = sp("sheetPadSide")
    val sheetPadBottom get() = sp("sheetPadBottom")

    val buttonMin get() = tt("button")
    val buttonBigMin get() = tt("buttonBig")
    val choiceMin get() = tt("choice")
    val linkMin get() = tt("link")
    /** The sheet grab handle: 40×5dp (not a tap target). */
    val handleWidth: Dp get() = 40.0.dp
    val handleHeight: Dp get() = 5.0.dp

    /**
     * Border widths follow the same lookup-and-cast path, written inline instead of through a
     * helper.
     */
    val heroBorder: Dp get() = Dp((RedesignGenerated.Tokens.borders.getValue("hero") as Number).toFloat())
    val cardBorder: Dp get() = Dp((RedesignGenerated.Tokens.borders.getValue("card") as Number).toFloat())
}
