package com.soltelix.labscapture

/** The outcome of validating and normalising one contact value. */
sealed class ContactResult {
    /** Accepted; [value] is the normalised contact. */
    data class Ok(val value: String) : ContactResult()
    /** Rejected; [words] is the human message to show. */
    data class Problem(val words: String) : ContactResult()

    /**
     * At most one of these is non-null: normalized for Ok, problemWords for Problem.
     */
    val normalized: String? get() = (this as? Ok)?.value
    val problemWords: String? get() = (this as? Problem)?.words
}
