package com.soltelix.labscapture

/** Outcomes of promoting a face to a reference. */
sealed class ReferencePromoteResult {
    /** Promoted; [changed] is false when the face already was a reference. */
    data class Promoted(val referenceId: String, val changed: Boolean) : ReferencePromoteResult()

    /** Couldn't complete for lack of a usable connection. */
    data object NeedsConnection : ReferencePromoteResult()

    /** The server answered but the result couldn't be confirmed. */
    data object CouldNotConfirm : ReferencePromoteResult()

    /** Refused with a structured reason. */
    data class Refused(val reason: PromoteRefusal) : ReferencePromoteResult()
}
