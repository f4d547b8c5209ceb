package com.soltelix.labscapture

/**
 * Either the new group exists with its move ids, or nothing was made.
 */
sealed class GroupSplitResult {
    /** The new group and the ids of its move operations. */
    data class Done(val newGroup: GroupRecord, val moveOpIds: List<String>) : GroupSplitResult()
    /** Nothing was made. [words] is ready to read on screen. */
    data class Refused(val words: String) : GroupSplitResult()
}
