package com.soltelix.labscapture

/**
 * Decides how the Live group band lays out — a row or a stacked column — at
 * increasing operator text sizes. Pure so the threshold the composable switches on
 * is unit-testable without an Android runtime.
 */
object GroupBandLayout {
    /**
     * The font scale at and above which the band switches from the horizontal row to
     * a stacked column.
     */
    const val STACK_FROM_FONT_SCALE = 1.3f

    /** True when the band should lay out stacked (column) rather than in one row. */
    fun stacked(fontScale: Float): Boolean = fontScale >= STACK_FROM_FONT_SCALE
}
