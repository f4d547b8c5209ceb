package com.soltelix.labscapture

/**
 * Running submission ahead of the printer.
 */
object PrintPipeline {
    /**
     * Whether submitting ahead is allowed at all.
     */
    const val IS_ENABLED = true

    /**
     * How many sheets may be out unconfirmed.
     */
    const val MAX_UNCONSUMED = 2

    /**
     * Only REFUSED means the job was surely not queued; any other throwable, timeouts and parse
     * errors included, is AMBIGUOUS.
     */
    enum class SubmitFailure { REFUSED, AMBIGUOUS }

    /**
     * [WcmError.Rejected] is the one authoritative refusal; everything else means the submit may
     * already be on the server's queue.
     */
    fun classify(error: Throwable): SubmitFailure =
        if (error is WcmError.Rejected) SubmitFailure.REFUSED else SubmitFailure.AMBIGUOUS
}
