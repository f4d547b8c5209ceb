package com.soltelix.labscapture

/**
 * The print-job lifecycle states a printer reports.
 */
object JobStatus {
    /**
     * Distinct fixed codes. Changing a value changes which reported state it matches.
     */
    const val QUEUED = 0
    const val PROCESSING = 1
    const val SPOOLED = 2
    const val FAILED = 3
}
