package com.soltelix.labscapture

/**
 * The print jobs in flight, in submission order.
 *
 * This class is pure bookkeeping over lifecycles: the caller feeds it observations and acts on what
 * comes back.
 */
class PrintFlight {

    /**
     * Kept in submission order: settleFront retires from the front, and the queue-head rule looks
     * at the jobs before each index.
     */
    private val list = mutableListOf<PrintFlightJob>()

    /** A snapshot of the tracked jobs. */
    val jobs: List<PrintFlightJob> get() = list.toList()

    /**
     * Whether a settled job ended without a confirmed print. Cleared once the flight is empty.
     */
    private var priorUnfinished = false

    /** A transition the caller acts on immediately. */
    class Changes(
        /** Jobs now Printing for the first time, with the moment that started. */
        val started: List<Pair<String, Long>>,
        /** Jobs that just reached a terminal phase. */
        val ended: List<PrintFlightJob>,
    )

    /** How a job at the front of the queue settled. */
    class Settled(
        val job: PrintFlightJob,
        val outcome: PrintOutcome,
        /** The plain line for a failed or uncertain job. */
        val detail: String?,
        /** True when a failure was reported as uncertain because an earlier job did not finish. */
        val overridden: Boolean,
        /** Whether the job had already been tallied when it settled. */
        val alreadyTallied: Boolean,
    )

    /**
     * The visit's current print state, for the capture screen.
     *
     * The first live job's lifecycle, or the last job's when none is live.
     */
    val current: PrintLifecycle?
        get() = list.firstOrNull { !it.lifecycle.isTerminal }?.lifecycle ?: list.lastOrNull()?.lifecycle

    /** Jobs still in flight. */
    val liveCount: Int get() = list.count { !it.lifecycle.isTerminal }

    /** The first job that has not reached a terminal phase. */
    val liveHead: PrintFlightJob? get() = list.firstOrNull { !it.lifecycle.isTerminal }

    /** Sheets away but not yet counted, for the depth cap. */
    val unconsumedCount: Int
        get() = list.count { !it.lifecycle.isTerminal && !it.lifecycle.isCoveredByCounter }

    /**
     * The media baseline a job submitted now would capture: the last live job's media at submit
     * minus its copies.
     */
    fun baselineForFollowOn(): Int? {
        // Null when nothing is tracked or the last job has settled. For example, media 50 at
        // submit with 2 copies gives 48.
        val holder = list.lastOrNull()?.lifecycle
        if (holder == null || holder.isTerminal) return null
        return holder.mediaAtSubmit - holder.copies
    }

    /**
     * Whether another sheet may be sent while the one ahead is still in flight.
     *
     * The last job must still be live, fewer than [PrintPipeline.MAX_UNCONSUMED] sheets may be
     * uncounted, and an uncounted sheet ahead must already be printing with no alerts.
     */
    fun canSubmitAhead(
        queuedCount: Int,
        stopRequested: Boolean,
        refusedThisRun: Boolean,
        connected: Boolean,
        mediaTrusted: Boolean,
        enabled: Boolean = PrintPipeline.IS_ENABLED,
    ): Boolean =
        enabled &&
                queuedCount > 0 &&
                !stopRequested &&
                !refusedThisRun &&
                connected &&
                mediaTrusted &&
                list.lastOrNull()?.lifecycle?.isTerminal == false &&
                unconsumedCount < PrintPipeline.MAX_UNCONSUMED &&
                list.firstOrNull { !it.lifecycle.isTerminal && !it.lifecycle.isCoveredByCounter }?.let { head ->
                    head.lifecycle.alerts.isEmpty() &&
                            (head.lifecycle.phase is PrintLifecycle.Phase.Printing || head.lifecycle.sheetsDone > 0)
                } ?: true

    /**
     * Appended at the back, so list order is submission order.
     */
    fun add(job: PrintFlightJob) { list += job }

    fun setJobId(recordId: String, id: String) {
        // Only the first job with this record id is updated; an unknown id does nothing.
        list.firstOrNull { it.recordId == recordId }?.jobId = id
    }

    fun remove(recordId: String) {
        // Drops the job without settling it, so priorUnfinished is left unchanged.
        list.removeAll { it.recordId == recordId }
    }

    /**
     * Feeds one poll to every tracked lifecycle and applies the queue-head rule.
     *
     * A job is marked as started only once every job ahead of it is terminal or already counted.
     */
    fun ingest(
        reachable: Boolean,
        deviceStatus: Int?,
        media: Int?,
        jobStatuses: Map<String, Int?>,
        nowMillis: Long,
    ): Changes {
        val started = mutableListOf<Pair<String, Long>>()
        val ended = mutableListOf<PrintFlightJob>()
        // Jobs are fed in order, so the jobs ahead have already taken this poll when the head rule
        // is checked; one finishing now lets the next start in the same poll.
        list.forEachIndexed { index, job ->
            val wasTerminal = job.lifecycle.isTerminal
            // Elapsed is seconds since submit, so 2,500 ms gives 2.5. A job that was already
            // terminal gets no job status.
            job.lifecycle.ingest(
                PrintLifecycle.Sample(
                    elapsed = (nowMillis - job.submittedAtMillis).toDouble() / 1_000.0,
                    reachable = reachable,
                    // Device readings only count when the poll reached the printer.
                    deviceStatus = if (reachable) deviceStatus else null,
                    mediaRemaining = if (reachable) media else null,
                    jobStatus = if (wasTerminal) null else jobStatuses[job.recordId],
                ),
            )
            // The null check reports each job as started at most once.
            if (
                job.firstPrintingAtMillis == null &&
                !wasTerminal &&
                list.subList(0, index).all { it.lifecycle.isTerminal || it.lifecycle.isCoveredByCounter } &&
                (deviceStatus == 17 || job.lifecycle.sheetsDone > 0)
            ) {
                job.firstPrintingAtMillis = nowMillis
                started += job.recordId to nowMillis
            }
            // A job is reported as ended only on the poll that makes it terminal.
            if (!wasTerminal && job.lifecycle.isTerminal) {
                job.completedAtMillis = nowMillis
                ended += job
            }
        }
        return Changes(started, ended)
    }

    /**
     * Retires the settled jobs at the front, in order.
     */
    fun settleFront(): List<Settled> {
        val out = mutableListOf<Settled>()
        // Stops at the first live job, so a settled job behind it waits; settling in order keeps
        // priorUnfinished meaning an earlier job.
        while (list.isNotEmpty() && list.first().lifecycle.isTerminal) {
            out += settle(list.removeAt(0))
        }
        // The flag survives a partial drain and resets only once nothing is left.
        if (list.isEmpty()) priorUnfinished = false
        return out
    }

    /**
     * Settles every job not yet tallied and marks it tallied.
     */
    fun unsettledOutcomes(): List<Settled> {
        val out = mutableListOf<Settled>()
        // Jobs stay in the list, and live jobs are settled too, falling to UNKNOWN and setting
        // priorUnfinished.
        list.forEach { job ->
            if (!job.tallied) {
                // settle reads tallied, so it must run before the flag is set.
                out += settle(job)
                job.tallied = true
            }
        }
        return out
    }

    /**
     * Order matters: once a failed or unsettled job sets priorUnfinished, a later failure is
     * reported UNKNOWN; a completed job never clears it.
     */
    private fun settle(job: PrintFlightJob): Settled {
        val phase = job.lifecycle.phase
        return when {
            phase is PrintLifecycle.Phase.Completed ->
                Settled(job, PrintOutcome.PRINTED, null, overridden = false, job.tallied)
            phase is PrintLifecycle.Phase.Failed || phase is PrintLifecycle.Phase.Stalled -> {
                // A failure behind an unfinished job cannot be pinned on this sheet.
                if (priorUnfinished) {
                    Settled(
                        job, PrintOutcome.UNKNOWN,
                        tr(
                            "Not confirmed: the print before it did not finish, so this sheet could not be counted. Check the tray.",
                            "Sin confirmar: la impresi\u00f3n anterior no termin\u00f3, as\u00ed que esta hoja no se pudo contar. Revise la bandeja.",
                            "Non confirm\u00e9e : l\u2019impression pr\u00e9c\u00e9dente ne s\u2019est pas termin\u00e9e, alors cette feuille n\u2019a pas pu \u00eatre compt\u00e9e. V\u00e9rifiez le bac.",
                            "N\u00e3o confirmada: a impress\u00e3o anterior n\u00e3o terminou, ent\u00e3o esta folha n\u00e3o p\u00f4de ser contada. Verifique a bandeja.",
                            "Nicht best\u00e4tigt: Der vorherige Druck wurde nicht fertig, deshalb konnte dieser Bogen nicht gez\u00e4hlt werden. Pr\u00fcfen Sie das Fach.",
                        ),
                        overridden = true, job.tallied,
                    )
                } else {
                    // The first failure is still reported as FAILED; only later ones are
                    // overridden.
                    priorUnfinished = true
                    Settled(job, PrintOutcome.FAILED, phase.label, overridden = false, job.tallied)
                }
            }
            else -> {
                // Any other phase, including one still live, counts as unfinished.
                priorUnfinished = true
                Settled(job, PrintOutcome.UNKNOWN, phase.label, overridden = false, job.tallied)
            }
        }
    }
}
