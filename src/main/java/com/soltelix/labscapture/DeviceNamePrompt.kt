package com.soltelix.labscapture

/**
 * The one-time name prompt: shown after a successful enrollment, and only
 * once.
 */
object DeviceNamePrompt {
    fun shouldShow(
        outcome: EnrollOutcome,
        alreadyShown: Boolean,
    ): Boolean = outcome is EnrollOutcome.Enrolled && !alreadyShown
}
