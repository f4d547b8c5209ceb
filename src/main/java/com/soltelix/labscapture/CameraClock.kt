package com.soltelix.labscapture

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * The camera's clock, read from the photograph it produced.
 */
object CameraClock {

    /**
     * EXIF stamps are exactly 19 characters in this pattern, which is why parse takes 19.
     */
    private val FORMAT = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")

    /** Below this, a reading is not worth correcting. */
    const val WORTH_CORRECTING_SECONDS = 120.0

    /** What one photograph says about its camera's clock. */
    data class Reading(
        /** Arrival time minus the stamp read in the local zone: + camera behind, - ahead. */
        val clockErrorSeconds: Double,
        /** Arrival time minus the stamp read as UTC. Same sign convention as [clockErrorSeconds]. */
        val storedCorrectionSeconds: Double
    )

    /**
     * `DateTimeOriginal`, exactly as the camera wrote it, falling back to `DateTimeDigitized`
     * and then `DateTime`. Null if none is present or the value is blank.
     */
    fun rawStamp(jpeg: ByteArray): String? {
        val raw = runCatching {
            val exif = ExifInterface(ByteArrayInputStream(jpeg))
            exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
        }.getOrNull()
        /**
         * A blank stamp counts as absent, so the caller gets null.
         */
        return raw?.takeIf { it.isNotBlank() }
    }

    /** A zone-less EXIF stamp as an instant, read in [zone]. Null if it doesn't parse. */
    fun parse(raw: String, zone: ZoneId): Instant? = runCatching {
        // Only the first 19 characters are parsed; anything after them, such as a fraction, is ignored.
        LocalDateTime.parse(raw.trim().take(19), FORMAT).atZone(zone).toInstant()
    }.getOrNull()

    /**
     * Reads the clock offsets from the photo's stamp. Null if the file has no stamp that parses.
     */
    fun read(jpeg: ByteArray, arrivedAtMillis: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): Reading? {
        val raw = rawStamp(jpeg) ?: return null
        val asLocal = parse(raw, zone) ?: return null
        // The same wall-clock text read in two zones. For a 12:00:00 stamp in a UTC+2 zone,
        // asLocal is 10:00Z and asUtc is 12:00Z, so the two offsets differ by 7200 s.
        val asUtc = parse(raw, ZoneOffset.UTC) ?: return null

        // Both against the same arrival instant.
        return Reading(
            clockErrorSeconds = offsetSeconds(asLocal, arrivedAtMillis),
            storedCorrectionSeconds = offsetSeconds(asUtc, arrivedAtMillis)
        )
    }

    /** The correction that undoes [zone]'s UTC offset at [atMillis]. */
    fun zoneOnlyCorrectionSeconds(atMillis: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): Double =
        -zone.rules.getOffset(Instant.ofEpochMilli(atMillis)).totalSeconds.toDouble()

    /**
     * A photo stamped 1500 ms before it arrived gives 1.5, meaning the camera is behind.
     */
    fun offsetSeconds(shotStamp: Instant, arrivedAtMillis: Long): Double =
        (arrivedAtMillis - shotStamp.toEpochMilli()) / 1000.0

    /**
     * The test is inclusive: exactly 120 s counts as worth correcting.
     */
    fun isWorthCorrecting(offsetSeconds: Double): Boolean =
        abs(offsetSeconds) >= WORTH_CORRECTING_SECONDS

    /** The size and direction of [offsetSeconds] in words; positive means the camera is behind. */
    fun describe(offsetSeconds: Double): String {
        val s = abs(offsetSeconds)
        val direction = if (offsetSeconds > 0) "behind" else "ahead"
        return when {
            // Under 90 s is "in step" whatever the sign.
            s < 90 -> "in step"
            // 3000 s reads "50 minutes". 5400 s reads "2 hours", since 1.5 rounds up. From 172800
            // s (2 days) the answer is given in days.
            s < 5400 -> "${(s / 60).roundToLong()} minutes $direction"
            s < 172800 -> "${(s / 3600).roundToLong()} hours $direction"
            else -> "${(s / 86400).roundToLong()} days $direction"
        }
    }
}
