package com.soltelix.labscapture

/**
 * The picker panel's entry-row maths, kept out of the Compose wiring so the crowding
 * behaviour is testable. Every figure is dp; the solver decides how the row's elements
 * share the width without the number box falling below a usable width.
 */
object SpotEntryLayout {

    /** The panel's side padding. */
    const val SIDE_PADDING_DP = 12

    /** Gap between the row's elements. */
    const val GAP_DP = 6

    /** The standard (roomy) element sizes. */
    private const val FACE_ROOMY = 36
    private const val SPOT_ROOMY = 72

    /** The tight sizes, used when the roomy ones cannot leave a usable number box. */
    private const val FACE_TIGHT = 32
    private const val SPOT_TIGHT = 64

    /** The smallest pill width. */
    const val PILL_MIN_DP = 64

    /** The smallest number box that still reads as an entry field. */
    const val MIN_FIELD_DP = 150

    /**
     * The number box's width left over after padding, gaps, the face tile, the pill and
     * the spot button.
     */
    private fun fieldWidth(windowWidthDp: Int, face: Int, spot: Int): Int =
        windowWidthDp - 2 * SIDE_PADDING_DP - 3 * GAP_DP - face - PILL_MIN_DP - spot

    /**
     * The roomy sizes while a usable number box survives, the tight sizes otherwise, even
     * when those cannot reach the floor either.
     */
    fun sizes(windowWidthDp: Int): Sizes {
        // With a 360 dp window the roomy row leaves 360 - 24 - 18 - 36 - 64 - 72 = 146, under 150.
        // The tight row gives 158.
        val roomy = fieldWidth(windowWidthDp, FACE_ROOMY, SPOT_ROOMY)
        if (roomy >= MIN_FIELD_DP) {
            return Sizes(FACE_ROOMY, SPOT_ROOMY, roomy)
        }
        // The roomy sizes need a window of at least 364 dp. Below that the tight width is returned
        // as computed, so it can fall under MIN_FIELD_DP or below zero. For example, 300 dp gives
        // 98.
        return Sizes(FACE_TIGHT, SPOT_TIGHT, fieldWidth(windowWidthDp, FACE_TIGHT, SPOT_TIGHT))
    }

    /** The resolved element sizes plus the number box's width. */
    data class Sizes(val faceDp: Int, val spotWidthDp: Int, val fieldDp: Int)
}
