package com.soltelix.labscapture

/**
 * The friendly one-line roll summary. Pure; the pending portion is omitted
 * entirely when nothing is waiting.
 */
object GallerySummary {

    /** Sent vs waiting counts from a list of roll items against the live queue snapshot. */
    data class Counts(val sent: Int, val waiting: Int)

    /**
     * Classify [items] against [q] at [now]. Sent → [Counts.sent]; sending or
     * waiting → [Counts.waiting]; stranded photos count in neither.
     */
    fun counts(items: List<RollItem>, q: QueueSnapshot, now: Long): Counts {
        var sent = 0
        var waiting = 0
        for (item in items) {
            // Age is now minus the item's date, e.g. now 10_000 and dateMillis 4_000 give 6_000
            // ms. Stranded items are skipped, so sent + waiting can be less than items.size.
            when (PhotoDelivery.state(item.id, q, now - item.dateMillis)) {
                is DeliveryState.Sent -> sent++
                is DeliveryState.Sending, DeliveryState.Waiting -> waiting++
                is DeliveryState.Stranded -> {}
            }
        }
        /**
         * Both counts are zero for an empty list.
         */
        return Counts(sent, waiting)
    }

    /** "" when nothing is pending, else " · N waiting" (leading interpunct). */
    fun pendingSuffix(waiting: Int): String =
        if (waiting > 0) tr(" · $waiting waiting", " · $waiting en espera", " · $waiting " + "en attente", " · $waiting aguardando", " · $waiting " + "wartend")
        else ""
}
