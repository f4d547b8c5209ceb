package com.soltelix.labscapture

/**
 * Where a manual share's declaration landed, as the submitter sees it.
 */
sealed class ManualShareOutcome {
    /**
     * Accepted, with the share's id and its status when one is known.
     */
    data class Accepted(val id: String, val status: ManualShareStatus?) : ManualShareOutcome()

    /**
     * Refused, with the text to show.
     */
    data class Refused(val text: String) : ManualShareOutcome()

    /**
     * The one outcome the submitter may be asked to repeat.
     */
    object Retry : ManualShareOutcome()
}
