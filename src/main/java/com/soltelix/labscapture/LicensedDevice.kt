package com.soltelix.labscapture

/** One device seat on the event license. */
data class LicensedDevice(
    val id: String,
    val label: String,
    /** Event the seat is licensed to — may be null. */
    val eventName: String?,
) {
    /**
     * Null and empty event names both show only the label.
     */
    val describe: String
        get() = if (eventName.isNullOrEmpty()) label else "$label ($eventName)"
}
