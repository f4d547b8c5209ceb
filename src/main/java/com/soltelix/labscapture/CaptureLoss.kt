package com.soltelix.labscapture

/**
 * Decides in one place whether a shot is lost: only when nothing holds it,
 * neither the roll nor the outbox.
 */
object CaptureLoss {

    /** A shot is lost only when it is neither [storedInRoll] nor [queued]. */
    fun isLost(storedInRoll: Boolean, queued: Boolean): Boolean =
        !storedInRoll && !queued
}
