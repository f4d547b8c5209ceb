package com.soltelix.labscapture

// The room-manager checks, every one of which decides something rather than
// displaying it. None of this knows about Android: it takes the numbers it needs
// and returns verdicts.

object Preflight {

    // Photos left on the camera card.
    const val CARD_SHOTS_WARN = 500
    const val CARD_SHOTS_FLOOR = 100

    // Photos the phone's own storage still has room for.
    const val FRAMES_WARN = 1000
    const val FRAMES_FLOOR = 200

    /**
     * Severity follows declaration order, because worst() compares ordinals, so reordering these
     * changes which check counts as more serious.
     */
    enum class Level { OK, WARN, STOP }

    data class Check(
        val id: String,
        val level: Level,
        /** One sentence about what is seen. */
        val seen: String,
        /** What to do about it. Empty when there is nothing to do. */
        val fix: String,
        /** False while the check has nothing to go on yet: "not checked" is not "fine". */
        val known: Boolean = true,
    ) {
        /**
         * An unchecked check is also OK, so this is true for it too. Use known to tell "fine" from
         * "not looked at".
         */
        val isClear get() = level == Level.OK
    }

    /** The most severe level among the checks, OK when there are none. */
    fun worst(checks: List<Check>): Level =
        checks.map { it.level }.maxByOrNull { it.ordinal } ?: Level.OK

    /** One line for the whole set of checks. */
    fun summary(checks: List<Check>): String = when (worst(checks)) {
        Level.OK -> "Ready to shoot"
        Level.WARN -> {
            val n = checks.count { it.level == Level.WARN }
            // Only WARN checks are counted here, since any STOP would have made the worst level
            // STOP.
            if (n == 1) "One thing worth knowing" else "$n things worth knowing"
        }
        // Name the first thing that stops the event rather than counting.
        Level.STOP -> checks.firstOrNull { it.level == Level.STOP }?.seen ?: "Not ready"
    }

    /** Judged on the shots the camera says are left; the free fraction is only shown. */
    fun card(shotsRemaining: Int?, freeCardFraction: Double?): Check {
        if (shotsRemaining == null && freeCardFraction == null) {
            // Nothing read from the card yet.
            return Check("card", Level.OK, "Card not read yet", "", known = false)
        }
        // Truncates rather than rounds, so 0.999 shows as 99%.
        val pct = freeCardFraction?.let { (it * 100).toInt() }
        val shots = shotsRemaining?.let { "room for about $it more photos" }
        val bits = listOfNotNull(pct?.let { "$it% free" }, shots)
        val seen = "Camera card: ${bits.joinToString(", ")}"
        return when {
            // Only the shot count is judged. A known fraction with a null count always gives OK.
            // For example, 99 shots is STOP, 100 to 499 is WARN and 500 is OK.
            shotsRemaining != null && shotsRemaining < CARD_SHOTS_FLOOR -> Check(
                "card", Level.STOP, seen,
                "Empty the card or fit another one. A full card stops the camera, not just us.",
            )
            shotsRemaining != null && shotsRemaining < CARD_SHOTS_WARN -> Check(
                "card", Level.WARN, seen,
                "Enough for a short event. Empty the card if this is a long one.",
            )
            else -> Check("card", Level.OK, seen, "")
        }
    }

    /** A warning and not a floor: the photographs are stored at the right time anyway;
     *  only the files on the card are off. */
    fun clock(offsetSeconds: Double?): Check {
        if (offsetSeconds == null) return Check("clock", Level.OK, "Camera clock not measured yet", "", known = false)
        if (!CameraClock.isWorthCorrecting(offsetSeconds)) {
            return Check("clock", Level.OK, "Camera clock is in step", "")
        }
        return Check(
            "clock", Level.WARN,
            "This camera's clock is ${CameraClock.describe(offsetSeconds)}",
            "Photos are stored at the right time anyway. " +
                "Set the camera's clock so the files on the card are right too.",
        )
    }

    /** Budgets twice the average frame size for every photo still to come. */
    fun space(freeBytes: Long?, averageFrameBytes: Long): Check {
        // The zero check also keeps the division below from dividing by zero.
        if (freeBytes == null || averageFrameBytes <= 0) {
            return Check("space", Level.OK, "Storage not checked", "", known = false)
        }
        // For example, 12e9 free at 6e6 per frame gives 12e9 / 12e6 = 1000 frames, which is just
        // OK, while 999 would warn.
        val frames = (freeBytes / (2 * averageFrameBytes)).toInt()
        // Decimal gigabytes, so 12.34e9 bytes shows as 12.3.
        val freeGB = "%.1f".format(freeBytes / 1e9)
        return when {
            frames < FRAMES_FLOOR -> Check(
                "space", Level.STOP,
                "$freeGB GB left on this phone, room for roughly $frames more photos",
                "Free space before shooting. A full phone stops accepting photographs.",
            )
            frames < FRAMES_WARN -> Check(
                "space", Level.WARN,
                "$freeGB GB left on this phone, room for roughly $frames more photos",
                "Enough for a short event. Free space if this is a long one.",
            )
            else -> Check("space", Level.OK, "$freeGB GB free, room for thousands of photos", "")
        }
    }

    /** Names the number rather than asserting that there is one. */
    fun backlog(pending: Int, offline: Boolean): Check {
        // An empty queue is OK even when offline. A backlog only warns when it cannot move.
        if (pending == 0) return Check("backlog", Level.OK, "Nothing waiting to send", "")
        if (offline) return Check(
            "backlog", Level.WARN, "$pending waiting to send, and there is no connection",
            "They are safe on the phone and will go when the network returns.",
        )
        return Check("backlog", Level.OK, "$pending still uploading", "")
    }

    /** Seconds to push one typical photo at the measured rate. The verdict itself
     *  lives in [Throughput]; this function only words it. */
    fun throughput(kbPerSecond: Double?): Check {
        // A zero rate counts as unmeasured rather than UNUSABLE, and the check keeps it out of the
        // division.
        if (kbPerSecond == null || kbPerSecond <= 0) {
            return Check("network", Level.OK, "Upload speed not measured yet", "", known = false)
        }
        // Works out to 6144 KB divided by the rate. At 614.4 KB/s that is 10 s, which is GOOD. At
        // 200 KB/s it is about 30.7 s, which is SLOW.
        val seconds = Throughput.TYPICAL_PHOTO_BYTES / 1024.0 / kbPerSecond

        // One decimal under ten seconds, whole seconds above.
        val eta = if (seconds < 10) {
            "%.1f".format((seconds * 10).let(Math::round) / 10.0)
        } else {
            "${Math.round(seconds)}"
        }
        val rate = "${Math.round(kbPerSecond)} KB/s"
        return when (Throughput.verdict(seconds)) {
            Throughput.Verdict.GOOD ->
                Check("network", Level.OK, "About ${eta}s a photo ($rate), so the queue keeps up", "")
            Throughput.Verdict.WORKABLE ->
                Check("network", Level.OK, "About ${eta}s a photo ($rate)",
                    "Fine between shots, behind during a burst. It will catch up, so long as the connection holds.")
            Throughput.Verdict.SLOW ->
                Check("network", Level.WARN, "About ${eta}s a photo ($rate)",
                    "The queue will not catch up during the event. Move closer to the router, " +
                        "switch to a hotspot, or expect to finish uploading after it.")
            Throughput.Verdict.UNUSABLE ->
                Check("network", Level.WARN, "About ${eta}s a photo ($rate)",
                    "Nothing will reach guests while they are still here. " +
                        "Find a different connection before you start.")
        }
    }

    /** What is on the USB port, and whether any of it can be talked to as a camera. */
    fun usb(devicesOnPort: Int, stillImageInterfaces: Int, cameraConnected: Boolean): Check = when {
        // Order matters: a made connection wins whatever the port counts say, and the interface
        // test is only reached with at least one device present.
        cameraConnected ->
            Check("usb", Level.OK, "Camera connected", "")
        devicesOnPort == 0 ->
            // The advice, not just the fact: the wrong cable is the usual cause.
            Check(
                "usb", Level.WARN, "No camera on the USB port",
                "A camera that is plugged in and switched on shows up here even before it will " +
                    "talk to us, so this usually means a charge-only cable. Try the cable that " +
                    "came with the camera.",
            )
        stillImageInterfaces == 0 ->
            // Something is connected, but it offers no photo transfer.
            Check(
                "usb", Level.WARN,
                "$devicesOnPort device(s) on the port, none offering photo transfer",
                "The camera is talking, but not as a camera. On a Canon, check the USB " +
                    "connection app setting is photo import rather than mass storage; on a Sony, " +
                    "USB mode should be PC Remote.",
            )
        else ->
            // A camera is present but the connection has not been made yet.
            Check("usb", Level.OK, "A camera is on the port but not connected yet", "")
    }

    /** Power Saving slows background work and the network, so uploads fall behind. */
    fun lowPower(enabled: Boolean): Check = if (!enabled) {
        Check("power", Level.OK, "Power Saving is off", "")
    } else {
        Check(
            "power", Level.WARN, "Power Saving is on",
            "It slows background work and the network, so uploads fall behind. Switch it off " +
                "in Settings > Battery, or carry a battery pack.",
        )
    }

    /** [held] says whether the screen is being kept on while the event is open. */
    fun stayAwake(held: Boolean): Check = if (!held) {
        Check(
            "awake", Level.WARN,
            "This phone can fall asleep during the event",
            "Open an event and this clears itself. If it does not, set the screen timeout to " +
                "Never in Settings > Display.",
        )
    } else {
        // OK, but the fix still carries a caveat the user should see.
        Check(
            "awake", Level.OK,
            "The screen is held on while the event is open",
            "Pressing the power button still locks the phone, and capture stops until it is unlocked.",
        )
    }

    /** Without an event, photographs have nowhere to go. */
    fun event(name: String?): Check {
        // An empty name counts the same as no event.
        if (name.isNullOrEmpty()) {
            return Check(
                "event", Level.STOP, "No event chosen",
                "Pick an event before shooting, or photographs have nowhere to go.",
            )
        }
        return Check("event", Level.OK, "Shooting into $name", "")
    }

    /** How long one photo takes to upload, sorted into what it means for the queue. */
    object Throughput {
        /**
         * 6 MiB, which is 6,291,456 bytes.
         */
        const val TYPICAL_PHOTO_BYTES = 6 * 1024 * 1024

        enum class Verdict { GOOD, WORKABLE, SLOW, UNUSABLE }

        fun verdict(secondsPerPhoto: Double): Verdict = when {
            // Bounds are inclusive, so exactly 10 s is GOOD and exactly 90 s is still SLOW.
            secondsPerPhoto <= 10.0 -> Verdict.GOOD
            secondsPerPhoto <= 30.0 -> Verdict.WORKABLE
            secondsPerPhoto <= 90.0 -> Verdict.SLOW
            else -> Verdict.UNUSABLE
        }
    }
}
