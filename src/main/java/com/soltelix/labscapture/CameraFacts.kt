package com.soltelix.labscapture

/** Pure facts line for the session screen.
 *  NO Android imports: the ONE place the value-when-known /
 *  "--"-when-absent rule lives, so the composable cannot drift off it. */
object CameraFacts {
    /** The value for a possibly-unknown reading: the number, else "--".
     *  A camera that does not report a field shows the placeholder — a
     *  zero here would lie. */
    fun battery(percent: Int?): String =
        percent?.let { "$it%" } ?: NOT_REPORTED

    /** Same rule as battery, for the frames-left figure. */
    fun shotsLeft(shots: Int?): String =
        shots?.toString() ?: NOT_REPORTED

    /** Two precisions on purpose: whole GB from 10 GB up, one decimal from
     *  1 GB up, whole MB below that. */
    fun cardFree(freeBytes: Long?): String {
        if (freeBytes == null) return NOT_REPORTED
        // Binary units, so 5_368_709_120 bytes is "5.0 GB". A value just under 10 rounds in the
        // one-decimal branch, so 9.97 shows "10.0 GB".
        val gb = freeBytes / 1_073_741_824.0
        return when {
            gb >= 10 -> "${Math.round(gb)} GB"
            // Uses the display locale's decimal separator, e.g. "2,5 GB" where a comma is the
            // decimal mark.
            gb >= 1 -> String.format(L10n.displayLocale(), "%.1f GB", gb)
            else -> "${Math.round(freeBytes / 1_048_576.0)} MB"
        }
    }

    /** "Recharge soon" threshold for the battery tile's warning. */
    const val LOW_BATTERY_PERCENT = 15

    /**
     * Null is never low, and exactly 15 counts as low.
     */
    fun batteryLow(percent: Int?): Boolean = percent != null && percent <= LOW_BATTERY_PERCENT

    /** Whether the "details" disclosure is worth showing at all: always when
     *  no camera is connected, otherwise only with an import summary or a
     *  clock worth correcting. */
    fun hasDetails(
        cameraConnected: Boolean,
        hasImportSummary: Boolean,
        clockWorthCorrecting: Boolean,
    ): Boolean = !cameraConnected || hasImportSummary || clockWorthCorrecting

    /** Whether the disclosure starts expanded with no tap: only while no
     *  camera is connected. */
    fun detailsStartOpen(cameraConnected: Boolean): Boolean = !cameraConnected

    /** The badge wording — one place, so every use shows the same text. */
    val CLOCK_BADGE: String get() = tr(
        "Check camera clock",
        "Revise el reloj de la cámara",
        "Vérifiez l’horloge de l’appareil photo",
        "Confira o relógio da câmera",
        "Prüfen Sie die Kamerauhr",
    )

    /** The clock badge text, or null when the clock is not worth correcting. */
    fun clockBadge(worthCorrecting: Boolean): String? = if (worthCorrecting) CLOCK_BADGE else null

    // Caption for the battery tile, warning wording when the battery is low.
    fun batteryCaption(percent: Int?): String = tr(
        if (batteryLow(percent)) "Low battery" else "Battery",
        if (batteryLow(percent)) "Batería baja" else "Batería",
        if (batteryLow(percent)) "Batterie faible" else "Batterie",
        if (batteryLow(percent)) "Bateria baixa" else "Bateria",
        if (batteryLow(percent)) "Akku schwach" else "Akku",
    )

    /** Whether the last import summary deserves attention: anything but a
     *  plain success that imported at least one photo. */
    private val plainSuccess = Regex("""(\d+) photos? imported(, \d+ already here)?(, \d+ outside the time window)? of \d+ on the card\.""")
    /**
     * No summary means nothing to draw attention to.
     */
    fun importSummaryNeedsAttention(summary: String?): Boolean {
        if (summary == null) return false
        // Trimmed so a trailing newline or space cannot break the exact match. "3 photos imported
        // of 10 on the card." needs no attention, while "0 photos imported of 10 on the card."
        // does.
        val m = plainSuccess.matchEntire(summary.trim())
        // No match at all (failure wording, an unfamiliar shape) is
        // conservatively treated as worth attention — failure must never
        // vanish just because its wording is unexpected.
        return m == null || m.groupValues[1].toIntOrNull().let { it == null || it == 0 }
    }

    /** Whether the on-arrival auto-open fires: a summary is present and
     *  differs from the previous one. */
    fun opensForSummary(previous: String?, current: String?): Boolean =
        current != null && current != previous

    /** The placeholder used by every battery/frames/card-free tile when a
     *  camera does not report that field. */
    const val NOT_REPORTED = "--"
}
