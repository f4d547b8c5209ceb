package com.soltelix.labscapture

/**
 * The offer rule, the auto-import window and split, the scan slice, and the
 * wrong-slot hint for the Sony card catch-up.
 */
object SonyCardCatchUp {
    /** The most frames one scan imports automatically. */
    const val AUTO_IMPORT_CAP: Int = 500

    /**
     * Whether a card object is worth offering: a JPEG (by name or by the PTP
     * EXIF/JPEG format 0x3801) that is not already imported, not held for the
     * event, and not dismissed.
     */
    internal fun offerable(
        info: Ptp.ObjectInfo,
        imported: ImportedFrames,
        held: EventHeldFiles? = null,
        isDismissed: (String) -> Boolean,
    ): Boolean {
        // 14337 is 0x3801, the EXIF/JPEG format, so a JPEG whose name lacks a JPEG extension still
        // qualifies.
        if (!Ptp.isJpegFilename(info.name) && info.format != 14337) return false
        val print = Ptp.fingerprintOf(info)
        if (imported.contains(print)) return false
        // This catches a frame already imported under another fingerprint but with the same name
        // and size.
        if (imported.containsSonyFrame(info.name, info.size)) return false
        if (held?.holds(info.name, info.size) == true) return false
        return !isDismissed(print)
    }

    /**
     * The window starts [WINDOW_GRACE_MILLIS] before the later of the event start and
     * the open time, and ends the same grace after now. With neither time known it is
     * empty.
     */
    fun autoWindow(
        nowMillis: Long,
        eventStartMillis: Long?,
        openedAtMillis: Long?,
        clockOffsetSeconds: Double? = null,
    ): AutoWindow {
        // The later time wins. With event start 1,000,000 and open 2,000,000, from is 2,000,000 −
        // 600,000 = 1,400,000.
        val start = listOfNotNull(eventStartMillis, openedAtMillis).maxOrNull()
        // Long.MAX_VALUE makes every contains() false. wrongSlotHint checks for it by value.
        val from = if (start == null) Long.MAX_VALUE else start - WINDOW_GRACE_MILLIS
        return AutoWindow(from, nowMillis + WINDOW_GRACE_MILLIS, clockOffsetSeconds)
    }

    /** A capture-time window, with an optional camera clock offset. */
    class AutoWindow(val fromMillis: Long, val untilMillis: Long, val clockOffsetSeconds: Double? = null) {
        /** A camera time shifted by the clock offset. */
        fun corrected(millis: Long): Long = millis + Math.round((clockOffsetSeconds ?: 0.0) * 1000.0)

        /** An unknown capture time is outside the window. */
        operator fun contains(millis: Long?): Boolean {
            if (millis == null) return false
            val t = corrected(millis)
            // Half-open: a time exactly at untilMillis is outside.
            return t >= fromMillis && t < untilMillis
        }
    }

    /**
     * The handles of one scan split into those imported now and those left waiting.
     *
     * Without a successful online check or without an event, everything waits.
     */
    class AutoSplit(val auto: List<Long>, val waiting: List<Long>)

    fun splitForAutoImport(
        handles: List<Long>,
        infoOf: (Long) -> Ptp.ObjectInfo?,
        window: AutoWindow,
        onlineChecked: Boolean,
        hasEvent: Boolean = true,
        cap: Int = AUTO_IMPORT_CAP,
        isRemoved: (Ptp.ObjectInfo) -> Boolean = { false },
    ): AutoSplit {
        if (!onlineChecked || !hasEvent) return AutoSplit(emptyList(), handles)
        val auto = ArrayList<Long>()
        val waiting = ArrayList<Long>()
        for (h in handles) {
            val info = infoOf(h)
            // The cap counts only handles taken so far, so handle order decides which get in.
            // Handles with no info always wait.
            val eligible = info != null && auto.size < cap && !isRemoved(info) &&
                window.contains(info.capturedMillis) &&
                (Ptp.isJpegFilename(info.name) || info.format == 14337)
            if (eligible) auto.add(h) else waiting.add(h)
        }
        return AutoSplit(auto, waiting)
    }

    /** How far before the open time, and after now, the window reaches. */
    const val WINDOW_GRACE_MILLIS: Long = 10 * 60 * 1000L

    /** The most handles one scan reads. */
    const val SCAN_HANDLE_LIMIT: Int = 6000

    /** The most JPEGs one scan reads. */
    const val SCAN_JPEG_LIMIT: Int = 2000

    /**
     * The newest handles, taken from the end of the list until a limit is reached or
     * [keepGoing] says stop, returned in their original order.
     */
    fun scanSlice(
        handles: List<Long>,
        isJpeg: (Long) -> Boolean,
        jpegLimit: Int = SCAN_JPEG_LIMIT,
        handleLimit: Int = SCAN_HANDLE_LIMIT,
        keepGoing: () -> Boolean = { true },
    ): List<Long> {
        val take = ArrayList<Long>()
        var jpegs = 0
        for (h in handles.asReversed()) {
            // Limits are checked before taking. With jpegLimit 2 and newest-first J, x, J, x, the
            // slice is J, x, J.
            if (take.size >= handleLimit || jpegs >= jpegLimit || !keepGoing()) break
            take.add(h)
            if (isJpeg(h)) jpegs++
        }
        // This restores the original order after walking newest first.
        take.reverse()
        return take
    }

    /** A one-line summary of a card scan. */
    fun scanLine(hint: WrongSlotHint?, auto: Int, waiting: Int, online: Boolean): String =
        "sony card scan: ${hint?.inWindow ?: 0} card JPEG(s) in window, $auto to import now, " +
            "$waiting waiting for the button, online check ${if (online) "ok" else "failed"}, " +
            "hint ${hint?.let { "${if (it.show) "shown" else "not shown"} (${it.why})" } ?: "not evaluated"}"

    /**
     * The wrong-slot hint is shown only when the card has no JPEG inside the window
     * while this phone received a live Sony frame at the window start or later.
     */
    class WrongSlotHint(val show: Boolean, val inWindow: Int, val why: String)

    fun wrongSlotHint(
        cardJpegTimes: List<Long>,
        window: AutoWindow,
        liveSonyDeliveredAtMillis: Long?,
    ): WrongSlotHint {
        /**
         * Card times are compared after the clock offset is applied.
         */
        val inWindow = cardJpegTimes.count { window.contains(it) }
        if (inWindow > 0) {
            return WrongSlotHint(false, inWindow, "the card has $inWindow JPEG(s) inside the window")
        }
        if (window.fromMillis == Long.MAX_VALUE) {
            return WrongSlotHint(false, 0, "no window yet (event open time unknown)")
        }
        val live = liveSonyDeliveredAtMillis
        if (live == null) {
            return WrongSlotHint(false, 0, "this phone has delivered no live Sony frame for this event")
        }
        /**
         * A live frame exactly at fromMillis counts. The live time gets no camera offset.
         */
        if (live < window.fromMillis) {
            return WrongSlotHint(false, 0, "this phone's last live Sony frame is from before the window")
        }
        return WrongSlotHint(true, 0, "no card JPEG inside the window but this phone received a live Sony frame at the window or later")
    }

}
