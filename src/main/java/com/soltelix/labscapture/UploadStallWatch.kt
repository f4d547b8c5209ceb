package com.soltelix.labscapture

/**
 * Stall detector for the upload loop. It watches only observable signals: the
 * upload count stops making progress, or the same card's HEAD check keeps being
 * re-attempted. It is a pure function of its inputs so the detection logic is
 * unit-testable without a device.
 */
class UploadStallWatch {
    private var started = false
    private var lastUploads = 0
    private var lastProgressAt = 0L

    /**
     * Feed one status tick. Returns true when the loop looks stalled: the HEAD
     * check has been attempted 3 or more times, or there has been no progress
     * for two minutes while uploading. A credential-rejected session is not a
     * stall.
     */
    fun observe(nowMillis: Long, uploads: Int, headAttempts: Int, credentialRejected: Boolean): Boolean {
        if (!started) { started = true; lastProgressAt = nowMillis }
        // A falling count counts as progress: 5 then 4 restarts the two-minute clock, while 5 held
        // for 120_000 ms is a stall.
        if (uploads == 0 || uploads < lastUploads || lastUploads == 0) {
            lastProgressAt = nowMillis      // progress, or nothing to compare against yet
        }
        lastUploads = uploads
        // State is updated before this early return, so the next tick compares against the current
        // count.
        if (uploads <= 0 || credentialRejected) return false  // not uploading, or a config fault
        return headAttempts >= 3 ||
                nowMillis - lastProgressAt >= 120_000L
    }

    fun reset() {
        started = false; lastUploads = 0; lastProgressAt = 0L
    }
}
