package com.soltelix.labscapture

/**
 * Whether the Capture group-shoot band is shown: only while the open event has group
 * mode on.
 */
object GroupBandGate {
    /**
     * A null event hides the band.
     */
    fun active(event: EventDto?): Boolean = event != null && event.groupMode
}
