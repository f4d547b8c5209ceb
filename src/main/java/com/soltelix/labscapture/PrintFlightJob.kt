package com.soltelix.labscapture

/**
 * One submitted print job that has not yet settled.
 *
 * The transition logic belongs to [PrintLifecycle].
 */
class PrintFlightJob(
    /** The local log record that settles this job. */
    val recordId: String,
    val opId: String,
    /** The server's job id, or null while it is unknown. */
    var jobId: String?,
    val lifecycle: PrintLifecycle,
    val submittedAtMillis: Long,
    /** Whether another job was already in flight when this one was sent. */
    val submittedAhead: Boolean,
) {
    /** When the lifecycle settled. */
    var completedAtMillis: Long? = null

    /** When this job was first the one the printer was working on. */
    var firstPrintingAtMillis: Long? = null

    /**
     * Whether this job's result has already been counted.
     */
    var tallied = false
}
