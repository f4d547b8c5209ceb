/*
 * Outcome of a group move: Done carries a count, Refused carries the words to show.
 */
package com.soltelix.labscapture

sealed class GroupMoveResult {
    data class Done(val count: Int) : GroupMoveResult()
    data class Refused(val words: String) : GroupMoveResult()
}
