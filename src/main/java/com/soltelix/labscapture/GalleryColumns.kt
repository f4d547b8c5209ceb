package com.soltelix.labscapture

/** The gallery grid's column count and how a pinch changes it. */
object GalleryColumns {
    /** Fewer columns = bigger thumbs (spread); more = denser (pinch in). */
    val choices = listOf(2, 3, 4)

    /** The count the grid opens with, given what is stored; anything outside
     *  [choices] falls back to 2. */
    fun normalized(stored: Int): Int = if (stored in choices) stored else 2

    /** Hint duration, in milliseconds. */
    const val HINT_MILLIS = 5_000L

    /**
     * Zoom thresholds for stepping the column count. Between them is a dead
     * zone where a gesture changes nothing.
     */
    const val SPREAD_STEP = 1.3f       // fingers apart ×1.3 → fewer, bigger columns
    /**
     * This is 1/1.3, so pinching in needs the same finger ratio as spreading out.
     */
    const val PINCH_STEP = 0.7692308f  // fingers together ÷1.3 → more, denser columns

    /** Move one step from [current] for a completed gesture's [zoom], clamped to
     *  the ends of the scale - a pinch past the ends is a no-op, not a wrap. */
    fun stepped(current: Int, zoom: Float): Int {
        // Normalizing first keeps indexOf from returning -1 for an out-of-range stored value.
        val now = normalized(current)
        val i = choices.indexOf(now)
        return when {
            // Index 0 means 2 columns. With zoom 1.5, 3 becomes 2, and 2 stays 2.
            zoom >= SPREAD_STEP -> choices[maxOf(0, i - 1)]
            zoom <= PINCH_STEP -> choices[minOf(choices.lastIndex, i + 1)]
            else -> now
        }
    }
}
