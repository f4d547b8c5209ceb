package com.soltelix.labscapture

/**
 * Time gaps between consecutive photos on the roll, each of which the
 * photographer may be asked about: keep the group going or split there.
 */
object GroupGaps {
    /**
     * One gap between two timed photos.
     *
     * @property afterPhoto 1-based position, among the timed photos, of the
     *   photo right before the gap.
     * @property idBefore ID of the photo right before the gap.
     * @property minutes whole minutes between the two photos, at least 2.
     * @property idsAfter IDs of every timed photo after the gap.
     */
    data class Gap(
        val afterPhoto: Int,
        val idBefore: String,
        val minutes: Int,
        val idsAfter: List<String>,
    )

    fun gapQuestion(minutes: Int, afterPhoto: Int): String = tr(
        "There is a $minutes-minute gap after photo $afterPhoto. Split there?",
        "Hay una pausa de $minutes minutos después de la foto $afterPhoto. ¿Dividir ahí?",
        "Il y a une pause de $minutes minutes après la photo $afterPhoto. Diviser à cet endroit?",
        "Há uma pausa de $minutes minutos depois da foto $afterPhoto. Dividir aí?",
        "Nach Foto $afterPhoto gibt es eine Pause von $minutes Minuten. Dort teilen?",
    )

    /** Every split in [rows], in shot-time order. */
    fun gaps(rows: List<GroupRollRow>): List<Gap> {
        /**
         * Photos without a shot time are dropped before indexing, so positions count timed photos
         * only. The sort is stable, so equal times keep row order.
         */
        val timed = rows.mapNotNull { row -> row.shotAtMillis?.let { row.id to it } }.sortedBy { it.second }
        return GroupMembership.gapIndexes(timed.map { it.second }).map { i ->
            val (idBefore, at) = timed[i]
            // Integer division floors the span, so 150 000 ms gives 2 minutes. Anything below 2 is
            // raised to 2.
            val minutes = ((timed[i + 1].second - at) / 60_000L).toInt().coerceAtLeast(2)
            Gap(
                afterPhoto = i + 1,
                idBefore = idBefore,
                minutes = minutes,
                idsAfter = timed.drop(i + 1).map { it.first },
            )
        }
    }

    /** The earliest gap at all, answered or not. */
    fun firstGap(rows: List<GroupRollRow>): Gap? = gaps(rows).firstOrNull()

    /** The earliest gap whose photo before it is not in [answered]. */
    fun firstUnanswered(rows: List<GroupRollRow>, answered: Set<String>): Gap? =
        gaps(rows).firstOrNull { it.idBefore !in answered }
}
