package com.soltelix.labscapture

/** The ways off the End screen, decided in one place: "Start next group" is disabled while a
 *  split is running, and the group detail screen cannot be left while it is busy. */
object GroupEndExit {
    /**
     * A running split blocks starting the next group.
     */
    fun startNextEnabled(splitting: Boolean) = !splitting
    fun canLeaveDetail(busy: Boolean) = !busy
}
