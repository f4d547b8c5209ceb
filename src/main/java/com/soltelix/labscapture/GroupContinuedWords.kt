package com.soltelix.labscapture

/** Count copy for a continued group: the baseline photos plus the photos added to it. */
object GroupContinuedWords {
    /** Photos beyond the (non-negative) local baseline, never below 0. */
    fun added(photoCount: Int, localBaseline: Int): Int = maxOf(0, photoCount - localBaseline.coerceAtLeast(0))

    /** "3 + 2 photos": baseline photos + photos this roll adds. */
    fun countText(baseline: Int, added: Int): String {
        // Negative inputs clamp to 0. The singular or plural form follows the total, not the added
        // count: (3, 2) gives "3 + 2 photos" in English.
        val base = baseline.coerceAtLeast(0)
        val new = added.coerceAtLeast(0)
        return plural(
            base + new,
            tr("$base + $new photo", "$base + $new foto", "$base + $new photo", "$base + $new foto", "$base + $new Foto"),
            tr("$base + $new photos", "$base + $new fotos", "$base + $new photos", "$base + $new fotos", "$base + $new Fotos"),
        )
    }

    /**
     * Spoken form of countText, with the same clamping and total-based form, and "+" said as a
     * word.
     */
    fun spokenCount(baseline: Int, added: Int): String {
        val base = baseline.coerceAtLeast(0)
        val new = added.coerceAtLeast(0)
        return plural(
            base + new,
            tr("$base plus $new photo", "$base más $new foto", "$base plus $new photo", "$base mais $new foto", "$base plus $new Foto"),
            tr("$base plus $new photos", "$base más $new fotos", "$base plus $new photos", "$base mais $new fotos", "$base plus $new Fotos"),
        )
    }
}
