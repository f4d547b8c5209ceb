package com.soltelix.labscapture

import kotlin.math.abs

/**
 * Pure membership rules for groups. An arriving photo's group is decided
 * once, from its shot instant and the groups' windows.
 */
object GroupMembership {

    /**
     * A tethered or Wi-Fi card shot whose instant is further than this from
     * its arrival, with a measured camera offset, joins no group.
     */
    const val IMPLAUSIBLE_MILLIS = 10L * 60 * 1000

    const val LATE_START_MILLIS = 2L * 60 * 1000

    /** Distance between consecutive shots that counts as a gap. */
    const val GAP_MILLIS = 2L * 60 * 1000

    /**
     * The instant a photo was shot: the EXIF wall value read as UTC, shifted
     * by the camera clock offset in seconds.
     */
    fun shotInstant(exifAsUtcMillis: Long, cameraClockOffset: Int): Long =
        exifAsUtcMillis + cameraClockOffset * 1000L

    /**
     * The id of the group an arriving photo lands in, or null.
     *
     * Photos without a shot instant and library picks join no group. A
     * tethered or Wi-Fi card shot whose instant is more than
     * [IMPLAUSIBLE_MILLIS] from its arrival joins none either, but only when
     * the camera offset was measured. Otherwise the window containing the
     * shot that opened last wins.
     */
    fun assign(
        shotAtMillis: Long?,
        arrivedAtMillis: Long,
        origin: PhotoOrigin,
        offsetMeasured: Boolean,
        groups: List<GroupRecord>
    ): String? {
        // A photo with no shot instant leaves before its origin is checked, so this holds for
        // every origin.
        val shot = shotAtMillis ?: return null
        when (origin) {
            PhotoOrigin.LIBRARY_PICK -> return null
            PhotoOrigin.TETHERED, PhotoOrigin.WIFI_CARD -> {
                // Without a measured offset, a far-off shot still goes on to the window check.
                if (offsetMeasured &&
                    abs(arrivedAtMillis - shot) > IMPLAUSIBLE_MILLIS) return null
            }
            else -> {}
        }
        var best: String? = null
        var bestOpened = Long.MIN_VALUE
        for (g in groups) {
            for (w in g.windows) {
                // Strict '>' means that when two windows opened at the same instant, the one met
                // first in group and window order keeps the photo.
                if (contains(w, shot) && (best == null || w.openedAtMillis > bestOpened)) {
                    best = g.id
                    bestOpened = w.openedAtMillis
                }
            }
        }
        return best
    }

    /** Window coverage of one instant. `closedAt == t` is outside the window. */
    fun contains(w: GroupWindow, t: Long): Boolean {
        if (t < w.openedAtMillis) return false
        val end = w.closedAtMillis
        // A null close time is an open window, covering every instant from its opening on.
        return end == null || t < end
    }

    /** The instant the idle rule closes an open group at: the last shot plus
     * [minutes] minutes. */
    fun idleCloseAt(lastShotAtMillis: Long, minutes: Int): Long =
        lastShotAtMillis + minutes * 60L * 1000L

    /**
     * The shot times not after [now] and at most [GAP_MILLIS] before it
     * (inclusive), oldest first.
     */
    fun lateStartCandidates(shotTimes: List<Long>, now: Long): List<Long> =
        shotTimes.filter { now >= it && now - it <= GAP_MILLIS }.sorted()

    /** The first gap index of [shotTimes], or null when there is none. */
    fun gapSuggestion(shotTimes: List<Long>): Int? =
        gapIndexes(shotTimes).firstOrNull()

    /** Indexes i where the next shot comes at least [GAP_MILLIS] after shot i. */
    fun gapIndexes(shotTimes: List<Long>): List<Int> {
        // Fewer than two shots have no consecutive pair to compare.
        if (shotTimes.size < 2) return emptyList()
        return (0 until shotTimes.size - 1).filter {
            // Differences are taken in list order, with no sorting. Shots at 0 and 120000 give
            // index 0, since exactly GAP_MILLIS counts. A later shot listed first gives a negative
            // difference, which is never a gap.
            shotTimes[it + 1] - shotTimes[it] >= GAP_MILLIS
        }
    }
}
