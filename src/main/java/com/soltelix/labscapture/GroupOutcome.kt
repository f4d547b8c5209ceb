/*
 * Gathers the outcomes a group operation can report into one sealed hierarchy, so a when
 * expression can check every case; all but one carry an id, text, flag or count.
 */
package com.soltelix.labscapture

sealed class GroupOutcome {
    data class Opened(val id: String, val code: String?) : GroupOutcome()
    data class Recipient(val id: String) : GroupOutcome()
    data class Refused(val text: String) : GroupOutcome()

    /**
     * Retry has no payload, so it is a single shared object.
     */
    object Retry : GroupOutcome()
    data class Closed(val closed: Boolean) : GroupOutcome()
    data class Moved(val moved: Int) : GroupOutcome()
    data class MovedSkipping(val moved: Int, val skipped: Int) : GroupOutcome()
    data class Split(val id: String, val code: String?) : GroupOutcome()
    data class Continued(val continued: Boolean) : GroupOutcome()
}
