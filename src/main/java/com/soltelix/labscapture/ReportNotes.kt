package com.soltelix.labscapture

/**
 * Live status for the next status report, plus rate-limited visibility
 * into WHY reports are being skipped.
 *
 * Two outputs per note:
 * - [current] holds the latest note until [clear] is called.
 * - the log line fires at most once per reason per [windowMs], so a
 *   reason that keeps recurring is announced once per window, not on
 *   every pass.
 *
 * Pure logic over an injected clock so the rate limit is testable.
 */
class ReportNotes(
    private val log: (String) -> Unit,
    private val windowMs: Long = 60_000L,
) {
    @Volatile
    var current: ReportNote? = null
        private set

    private val lastLogged = HashMap<ReportNote, Long>()

    // Synchronized: note() check-then-writes the rate-limit map.
    // Returns true when the reason was logged, false when rate-limited.
    @Synchronized
    fun note(reason: ReportNote, nowMs: Long): Boolean {
        // Set before the rate check, so current updates even when logging is suppressed.
        current = reason
        val last = lastLogged[reason]
        // Measured from the last logged time: with 60s, notes at 0s, 30s and 70s log at 0s and
        // 70s.
        if (last != null && nowMs - last < windowMs) {
            return false
        }
        lastLogged[reason] = nowMs
        log("status report: ${reason.line}")
        return true
    }

    // A report went out: the notes have been said.
    @Synchronized
    fun clear() {
        // Logged times are kept, so a report does not reopen the window.
        current = null
    }
}
