package com.soltelix.labscapture

/**
 * Tells a body's fresh JPEGs apart: live shots taken while connected, or backlog that was
 * on the card before. Judged by capture time against the connection's start, with the same
 * two hours of camera-clock slack [NonCanonIntake] allows; a shot with no capture time is live.
 */
class NonCanonNewShots(val connectionStartMillis: Long) {

    enum class Verdict { Live, Backlog }

    /** One verdict per capture time, in order. */
    fun judge(now: Long, captured: List<Long?>): List<Verdict> = captured.map { at ->
        if (at != null && at < minOf(now, connectionStartMillis) - CLOCK_SLACK_MILLIS) Verdict.Backlog else Verdict.Live
    }

    companion object {
        /**
         * 2 h × 60 min × 60 s × 1000 ms = 7,200,000 ms.
         */
        const val CLOCK_SLACK_MILLIS = 2 * 60 * 60 * 1000L
    }
}
