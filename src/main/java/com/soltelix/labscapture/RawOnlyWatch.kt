package com.soltelix.labscapture

import java.util.Locale

/**
 * Watches classified saves for a camera that shoots RAW or HEIF with no JPEG
 * alongside. "Alongside" is a grace window: a RAW or HEIF save starts a watch
 * unless a JPEG arrived within [graceMillis] before it, and a JPEG cancels it.
 * If the watch is still pending [graceMillis] later, [tick] raises a notice.
 *
 * The time source is the caller's clock, passed in to every call.
 */
class RawOnlyWatch(private val graceMillis: Long = GRACE_MILLIS) {

    /** The two failures the notice names — kept apart because the fix differs. */
    enum class Notice { RAW, HEIF }

    /** Each holds the start of its own format's pending streak. */
    private var rawPendingAt: Long? = null
    private var heifPendingAt: Long? = null
    private var lastJpegAt: Long? = null
    private var raised: Notice? = null

    /**
     * Record one classified save. Only RAW and HEIF can start a watch, and only a
     * JPEG cancels it.
     */
    @Synchronized
    fun noteShot(format: ShotFormat, nowMillis: Long) {
        when (format) {
            ShotFormat.JPEG -> {
                // A JPEG clears both pending streaks and any raised notice. Its time is kept so a
                // RAW or HEIF save arriving soon after counts as paired.
                lastJpegAt = nowMillis
                rawPendingAt = null
                heifPendingAt = null
                raised = null
            }
            // Only the first unpaired RAW sets the start; later RAW saves keep it, so a steady RAW
            // stream still raises a notice. For example, with a JPEG at 1_000, a RAW at 7_000 is
            // paired (6_000 ≤ 6_000), but one at 7_001 starts the watch.
            ShotFormat.RAW -> if (!pairedJpeg(nowMillis) && rawPendingAt == null) {
                rawPendingAt = nowMillis
            }
            ShotFormat.HEIF -> if (!pairedJpeg(nowMillis) && heifPendingAt == null) {
                heifPendingAt = nowMillis
            }
            // OTHER neither starts a watch nor cancels one.
            ShotFormat.OTHER -> Unit
        }
    }

    /**
     * The window only looks back and includes its edge. A JPEG arriving after the RAW cancels the
     * watch through noteShot instead.
     */
    private fun pairedJpeg(now: Long): Boolean =
        lastJpegAt?.let { now - it <= graceMillis } ?: false

    /** RAW is named ahead of HEIF when both are pending; a raised notice stays until a JPEG or [reset]. */
    @Synchronized
    fun tick(nowMillis: Long): Notice? {
        val raw = rawPendingAt
        val heif = heifPendingAt
        // Once set, the notice is never re-chosen, so a later RAW streak won't replace a raised
        // HEIF notice.
        if (raised == null) {
            raised = when {
                // For example, a RAW pending since 10_000 raises the notice at a tick of 16_000 or
                // later.
                raw != null && nowMillis - raw >= graceMillis -> Notice.RAW
                heif != null && nowMillis - heif >= graceMillis -> Notice.HEIF
                else -> null
            }
        }
        return raised
    }

    @Synchronized
    fun reset() {
        rawPendingAt = null; heifPendingAt = null; lastJpegAt = null; raised = null
    }

    companion object {
        /** How long a JPEG may take to land beside a RAW or HEIF save before a notice is raised. */
        const val GRACE_MILLIS = 6_000L

        // PTP object format codes read as RAW
        private val RAW_FORMATS = setOf(
            0xB101,
            0xB103,
            0xB108,
            0x3811,
        )
        // PTP object format codes read as HEIF
        private val HEIF_FORMATS = setOf(
            0xB10B,
            0x3812,
        )
        private val HEIF_NAMES = listOf(".hif", ".heif", ".heic")

        /**
         * Classify one save by its PTP object format code and, failing that, by its
         * filename. Associations (folders) are never a shot.
         */
        fun classify(name: String?, format: Int): ShotFormat = when {
            // Associations are checked first, so a folder never counts as a shot.
            format == 0x3001 -> ShotFormat.OTHER // PTP association
            // JPEG is tested before HEIF and RAW, so a JPEG filename wins even when the format
            // code is in a HEIF or RAW set.
            format == 0x3801 || Ptp.isJpegFilename(name) -> ShotFormat.JPEG // 0x3801: EXIF/JPEG
            // Names are lowercased with Locale.US, so ".HEIC" matches as well.
            format in HEIF_FORMATS ||
                (name?.lowercase(Locale.US) ?: "").let { n -> HEIF_NAMES.any { n.endsWith(it) } } ->
                ShotFormat.HEIF
            format in RAW_FORMATS || Ptp.isRawFilename(name) -> ShotFormat.RAW
            else -> ShotFormat.OTHER
        }
    }
}
