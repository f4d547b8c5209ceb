package com.soltelix.labscapture

/**
 * State machine that turns periodic box samples into the user-facing story of a
 * print. The lifecycle is reconstructed by correlating signals:
 *
 *   Submitting -> Accepted -> Spooled -> Printing -> Completed | Failed | Stalled
 *
 *  - `mediaRemaining` is only trusted while the box is reachable and the printer
 *    reports a status other than "not communicating".
 *  - A job counts as completed once enough sheets left the roll and the printer no
 *    longer reads 17 ("printing").
 */
class PrintLifecycle(
    rawCopies: Int,
    /** Roll counter captured before submitting. */
    val mediaAtSubmit: Int,
    /** Seconds of usable observation before "nothing is happening" becomes a finding. */
    private val startTimeout: Double = 90.0,
) {
    /**
     * A zero or negative copy count still needs one sheet before the job can complete.
     */
    val copies: Int = rawCopies.coerceAtLeast(1)

    sealed class Phase {
        data object Submitting : Phase()
        data object Accepted : Phase()
        data object Spooled : Phase()
        data object Printing : Phase()
        data class Completed(val sheetsRemaining: Int) : Phase()
        data class Failed(val reason: Reason) : Phase()
        /** No movement before the timeout. Distinct from Failed: nothing is known about why. */
        data object Stalled : Phase()

        val isTerminal: Boolean get() = this is Completed || this is Failed || this is Stalled

        val label: String get() = when (this) {
            Submitting -> "Submitting"
            Accepted -> "Accepted by the box"
            Spooled -> "Sent to the printer, waiting for it to start"
            Printing -> "Printing"
            is Completed -> "Sheet out. $sheetsRemaining left."
            is Failed -> when (val r = reason) {
                Reason.ImageRejected -> "Failed: the printer could not read the image"
                is Reason.SubmitRejected -> "Rejected: ${r.message}"
            }
            Stalled -> "The printer never started"
        }
    }

    sealed class Reason {
        data class SubmitRejected(val message: String) : Reason()
        data object ImageRejected : Reason()
    }

    data class Sample(
        val elapsed: Double,
        val reachable: Boolean = true,
        /** Printer device-status code; 17 means printing. */
        val deviceStatus: Int? = null,
        val mediaRemaining: Int? = null,
        /** Per-job process code; 3 means the image was rejected. */
        val jobStatus: Int? = null,
    )

    /**
     * Conditions worth surfacing in the wait screen. Orthogonal to the phase: a job can
     * be Printing while an alert is shown.
     */
    enum class Alert(val message: String) {
        COVER_OPEN("Printer cover is open"),
        PRINTER_NOT_COMMUNICATING("Printer is not responding. Check its USB cable and power."),
        NO_PRINTER_ATTACHED("No printer attached to the box"),
        BOX_UNREACHABLE("Can't reach the printer. Check this phone is on its WiFi."),
    }

    var phase: Phase = Phase.Submitting
        private set

    /** Recomputed from every sample. Deliberately not part of the stored phase. */
    var alerts: Set<Alert> = emptySet()
        private set

    /** Sheets consumed since submit, according to the last trusted media reading. */
    val sheetsDone: Int
        get() = lastTrustedMedia?.let { maxOf(0, mediaAtSubmit - it) } ?: 0

    val isTerminal: Boolean
        get() = phase.isTerminal

    /** Every sheet of this job is already counted off the roll. */
    val isCoveredByCounter: Boolean
        get() = sheetsDone >= copies

    /** The last media reading we trust. Null until a *trustworthy* sample arrives. */
    private var lastTrustedMedia: Int? = null

    /** Seconds of usable observation, accumulated only while the box answers. */
    private var usableElapsed: Double = 0.0

    private var everSawPrinting: Boolean = false

    /** Last usable time anything moved. Gaps of dropped samples are not stalls. */
    private var lastMovementElapsed: Double = 0.0

    /** Previous deviceStatus from a usable sample. */
    private var lastSeenDeviceStatus: Int? = null

    fun ingest(sample: Sample) {
        // Conditions the user needs to see even when the state machine has nothing to say.
        alerts = alertsFor(sample)
        // Alerts are refreshed before the terminal check, so the wait screen keeps showing current
        // conditions after the phase has settled.
        if (isTerminal) return

        // Job status 3: the printer rejected the image.
        if (sample.jobStatus == 3) {
            // This is checked before usability, so a rejected image fails the job even from a
            // sample whose device status is unknown.
            phase = Phase.Failed(Reason.ImageRejected)
            return
        }

        val usable = sample.reachable && sample.deviceStatus != null

        // Only usable samples advance the clock, so samples lost to an outage are not
        // counted as a stall.
        if (usable) usableElapsed = maxOf(usableElapsed, sample.elapsed)

        // The reading from before this sample is kept so that a changed media count can count as
        // movement below.
        val mediaBefore = lastTrustedMedia
        if (isMediaTrustworthy(sample)) {
            val m = sample.mediaRemaining
            if (m != null) {
                lastTrustedMedia = m
            }
        }
        if (sample.deviceStatus == 17) everSawPrinting = true
        // Movement is a changed trusted media count or a device status that differs from the
        // previous usable sample, so a steady status with an unchanged roll does not reset the
        // stall clock.
        if (usable && (lastTrustedMedia != mediaBefore || sample.deviceStatus != lastSeenDeviceStatus)) {
            lastMovementElapsed = usableElapsed
        }
        // Unusable samples leave this untouched, so an outage followed by the same status is not
        // taken for movement.
        if (usable) lastSeenDeviceStatus = sample.deviceStatus

        // A finished count only counts once printing was seen or enough time has passed,
        // so a stale reading right after submit is not taken for this job.
        val plausiblyOurs = everSawPrinting || sample.elapsed >= minimumPlausibleSeconds

        if (sheetsDone >= copies && sample.deviceStatus != 17 && plausiblyOurs) {
            // Example: mediaAtSubmit 40, copies 2, trusted reading 38 gives sheetsDone 2 and
            // Completed(38).
            phase = Phase.Completed(sheetsRemaining = lastTrustedMedia ?: (mediaAtSubmit - copies))
            return
        }

        if (sample.deviceStatus == 17) {
            phase = Phase.Printing
        } else {
            sample.jobStatus?.let {
                phase = if (it >= 2) Phase.Spooled else Phase.Accepted
            }
        }

        // Stalled either because printing never started in time, or because it stopped
        // moving after it had started.
        if (!everSawPrinting && sheetsDone == 0 && usableElapsed > startTimeout) {
            // With the default startTimeout of 90, this fires on the first usable sample past 90
            // seconds if no printing and no sheets were ever seen.
            phase = Phase.Stalled
        } else if (everSawPrinting &&
            usableElapsed - lastMovementElapsed > noMovementTimeout
        ) {
            // Once printing was seen, more than 120 usable seconds without movement counts as
            // stalled.
            phase = Phase.Stalled
        }
    }

    fun failSubmit(message: String) {
        // A late submit rejection never overwrites a phase that is already terminal.
        if (isTerminal) return
        phase = Phase.Failed(Reason.SubmitRejected(message))
    }

    companion object {
        /** Maps a sample to the alerts it shows; unknown deviceStatus codes raise none. */
        internal fun alertsFor(sample: Sample): Set<Alert> =
            if (!sample.reachable) {
                // An unreachable box raises only this alert, whatever device status the sample
                // carries.
                setOf(Alert.BOX_UNREACHABLE)
            } else {
                when (sample.deviceStatus) {
                    null -> setOf(Alert.NO_PRINTER_ATTACHED)
                    6 -> setOf(Alert.COVER_OPEN)
                    16 -> setOf(Alert.PRINTER_NOT_COMMUNICATING)
                    else -> emptySet()
                }
            }

        /** Media is trusted only from a reachable box with a known, communicating printer. */
        internal fun isMediaTrustworthy(sample: Sample): Boolean =
            sample.reachable && sample.deviceStatus != null && sample.deviceStatus != 16
    }

    // Seconds before a finished count may belong to this job, and seconds without
    // movement tolerated once printing has started.
    private val minimumPlausibleSeconds = 15.0
    private val noMovementTimeout = 120.0
}
