package com.soltelix.labscapture

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/** The instant a photo was shot, which decides the group it joins. */
object GroupShotTime {

    /**
     * What a comparison needs from a shot. [offsetMeasured] says whether the clock offset was
     * measured rather than guessed from the zone. [forceUngrouped] keeps the shot out of any
     * group. [refusedForCardClock] marks a stamp too far from its arrival to trust.
     */
    data class GroupShot(
        val shotAtMillis: Long?,
        val offsetMeasured: Boolean,
        val forceUngrouped: Boolean,
        val refusedForCardClock: Boolean = false,
    )

    /** The photo's EXIF stamp read as if it were UTC, or null when it has none. */
    fun exifAsUtcMillis(jpeg: ByteArray): Long? {
        val raw = CameraClock.rawStamp(jpeg) ?: return null
        return CameraClock.parse(raw, ZoneOffset.UTC)?.toEpochMilli()
    }

    /**
     * Library picks never get an instant, and tethered or card shots only get one from EXIF. Every
     * other origin falls back from tap to EXIF to arrival, so it is never null.
     */
    fun shotAt(origin: PhotoOrigin, tapAtMillis: Long?, exifAsUtcMillis: Long?, cameraClockOffset: Int, arrivedAtMillis: Long): Long? = when (origin) {
        PhotoOrigin.LIBRARY_PICK -> null
        PhotoOrigin.TETHERED, PhotoOrigin.WIFI_CARD -> exifAsUtcMillis?.let { GroupMembership.shotInstant(it, cameraClockOffset) }
        else -> tapAtMillis ?: exifAsUtcMillis?.let { GroupMembership.shotInstant(it, cameraClockOffset) } ?: arrivedAtMillis
    }

    /** The zone-only correction for a stamp, taken from the zone's offset at the assumed local time. */
    fun zoneOnlyCorrectionForStamp(exifAsUtcMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Double {
        // Looks up the zone offset at the stamp read as UTC, e.g. 12:00 in a UTC+2 zone gives 7200
        // seconds.
        val zoneIn = zone.rules.getOffset(Instant.ofEpochMilli(exifAsUtcMillis)).totalSeconds
        // Shifts to the instant the stamp would be as local time, 10:00 UTC in that example, so
        // the next lookup lands on the right side of a daylight-saving change.
        val assumedLocal = exifAsUtcMillis - zoneIn * 1000L
        // Negated: the UTC+2 example returns -7200.0.
        return -zone.rules.getOffset(Instant.ofEpochMilli(assumedLocal)).totalSeconds.toDouble()
    }

    /** Decides a shot's instant and whether it may join a group. */
    fun groupShot(
        origin: PhotoOrigin,
        tapAtMillis: Long?,
        exifAsUtcMillis: Long?,
        storedCorrectionSeconds: Double?,
        arrivedAtMillis: Long,
        clock: ShotClockEstimator,
        zone: ZoneId = ZoneId.systemDefault(),
    ): GroupShot = when (origin) {
        PhotoOrigin.LIBRARY_PICK -> GroupShot(null, offsetMeasured = false, forceUngrouped = false)

        PhotoOrigin.TETHERED -> when {
            exifAsUtcMillis == null -> GroupShot(null, offsetMeasured = false, forceUngrouped = false)
            storedCorrectionSeconds == null -> {
                // No stored correction: fall back to the zone guess, labelled as the guess.
                clock.reset()
                // With no stored correction the zone offset is taken at arrival time, not at the
                // stamp.
                val secs = Math.round(CameraClock.zoneOnlyCorrectionSeconds(arrivedAtMillis, zone)).toInt()
                val shot = GroupMembership.shotInstant(exifAsUtcMillis, secs)
                // 600_000 ms is ten minutes; a shot further than that from its arrival gets no
                // instant and stays out of groups.
                if (kotlin.math.abs(arrivedAtMillis - shot) > 600_000L)
                    GroupShot(null, offsetMeasured = false, forceUngrouped = true, refusedForCardClock = true)
                else GroupShot(shot, offsetMeasured = false, forceUngrouped = false)
            }
            else -> {
                // The stored correction is seeded before observing, so this stamp is checked
                // against it.
                clock.seed(storedCorrectionSeconds)
                if (!clock.observe(exifAsUtcMillis, arrivedAtMillis))
                    // A rejected observation keeps offsetMeasured true but leaves the shot
                    // ungrouped with no instant.
                    GroupShot(null, offsetMeasured = true, forceUngrouped = true)
                else GroupShot(clock.shotInstant(exifAsUtcMillis), offsetMeasured = true, forceUngrouped = false)
            }
        }

        // A card runs its own clock: a stamp too far from its arrival is refused.
        PhotoOrigin.WIFI_CARD -> when {
            exifAsUtcMillis == null -> GroupShot(null, offsetMeasured = false, forceUngrouped = false)
            else -> {
                // A card's offset comes from its own stamp's local time rather than the arrival
                // time.
                val secs = Math.round(zoneOnlyCorrectionForStamp(exifAsUtcMillis, zone)).toInt()
                val shot = GroupMembership.shotInstant(exifAsUtcMillis, secs)
                if (kotlin.math.abs(arrivedAtMillis - shot) > 600_000L)
                    GroupShot(null, offsetMeasured = true, forceUngrouped = true, refusedForCardClock = true)
                else GroupShot(shot, offsetMeasured = true, forceUngrouped = false)
            }
        }

        else -> {
            val secs = Math.round(CameraClock.zoneOnlyCorrectionSeconds(arrivedAtMillis, zone)).toInt()
            GroupShot(shotAt(origin, tapAtMillis, exifAsUtcMillis, secs, arrivedAtMillis), offsetMeasured = false, forceUngrouped = false)
        }
    }

    /**
     * The clock offset to convert a photo's EXIF with: the stored correction, or else the
     * zone-only guess for now.
     */
    fun offsetSeconds(storedCorrectionSeconds: Double?, nowMillis: Long = System.currentTimeMillis()): Int =
        Math.round(storedCorrectionSeconds ?: CameraClock.zoneOnlyCorrectionSeconds(nowMillis)).toInt()
}
