package com.soltelix.labscapture

import java.time.Instant
import java.time.OffsetDateTime

/**
 * The pure decision behind the weak-Wi-Fi recovery prompt, timers and lifetime.
 * No connectivity objects and no clock of its own; callers pass the current time.
 */
object CellularPolicy {
    /** Gap before the banner may ask again. */
    const val ASK_AGAIN_MS: Long = 30 * 60 * 1000

    /** Number of upload retries treated as "retrying". */
    const val RETRYING_ATTEMPTS: Int = 3

    /** How long an upload may stay in flight without progress before it counts as stalled. */
    const val STALL_MS: Long = 2 * 60 * 1000

    /** The lifetime used when the event's last day cannot be resolved. */
    const val FALLBACK_MS: Long = 24 * 60 * 60 * 1000

    /**
     * The instant the toggle stops being on: one day after [lastDay] when it
     * parses, otherwise [FALLBACK_MS] from now, and never less than an hour
     * from now.
     */
    fun until(lastDay: String?, nowMillis: Long): Long {
        // Null, or any value that is not a full date-time with an offset, yields null here and
        // falls back to the cap. One day is added to the parsed time itself, so its time of day is
        // kept.
        val endOfDay = lastDay?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
            ?.plusDays(1)?.toInstant()?.toEpochMilli()
        val cap = nowMillis + FALLBACK_MS
        // The one-hour floor applies to both branches, so a last day already past still gives now
        // plus 3,600,000 ms.
        return maxOf(endOfDay ?: cap, nowMillis + 60 * 60 * 1000)
    }

    /** The toggle is on only inside an explicit window. */
    fun isOn(untilMillis: Long, nowMillis: Long): Boolean = untilMillis > nowMillis

    /** Both "wifi" and "none" count as a weak connection. */
    fun weakKind(networkQuality: String?): Boolean = networkQuality == "wifi" || networkQuality == "none"

    /**
     * True when the prompt should be shown. `boxConnected` widens the gate so
     * the prompt is shown regardless of the network quality while the print box
     * is connected.
     */
    fun shouldAsk(
        slow: Boolean,
        eventOpen: Boolean,
        cellularOn: Boolean,
        hasCellular: Boolean,
        networkQuality: String?,
        boxConnected: Boolean,
        nowMillis: Long,
        askAgainAt: Long,
    ): Boolean {
        if (!slow || !eventOpen || cellularOn || !hasCellular) return false
        // Equal times count as due, so an askAgainAt of zero never blocks.
        if (nowMillis < askAgainAt) return false
        return boxConnected || weakKind(networkQuality)
    }

    /** The banner wording depends on where the photo is stuck. */
    fun bannerText(boxConnected: Boolean): String = if (boxConnected) CellularCopy.BANNER_BOX else CellularCopy.BANNER_WEAK
}
