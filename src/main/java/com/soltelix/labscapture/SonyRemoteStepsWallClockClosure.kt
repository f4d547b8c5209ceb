package com.soltelix.labscapture

/** Clock source: the current wall time in milliseconds. */
internal object SonyRemoteStepsWallClockClosure : () -> Long {
    /**
     * Wall time can jump when the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
