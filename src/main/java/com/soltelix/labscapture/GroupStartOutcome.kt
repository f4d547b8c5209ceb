package com.soltelix.labscapture

/** The result of a group start request. */
sealed class GroupStartOutcome {
    /** The start finished; [started] is the group that was started, if any. */
    data class Done(val started: GroupRecord?) : GroupStartOutcome()

    /** Late photos are available to offer; [count] is how many. */
    data class OfferLatePhotos(val count: Int) : GroupStartOutcome()
}
