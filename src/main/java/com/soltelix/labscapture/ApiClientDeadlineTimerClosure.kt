package com.soltelix.labscapture

import java.util.TimerTask

/**
 * Runs [action] when the timer fires.
 */
class ApiClientDeadlineTimerClosure internal constructor(
    private val action: () -> Unit,
) : TimerTask() {
    /**
     * Runs on the Timer's own thread, not the caller's, so [action] must be fine to call from
     * there.
     */
    override fun run() = action()
}
