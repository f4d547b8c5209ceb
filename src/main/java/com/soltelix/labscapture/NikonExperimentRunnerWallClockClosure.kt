/*
 * Provides the current wall-clock time, in epoch milliseconds, as a shared no-argument function.
 */
package com.soltelix.labscapture

internal object NikonExperimentRunnerWallClockClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
