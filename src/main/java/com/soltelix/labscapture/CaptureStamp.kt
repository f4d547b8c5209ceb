package com.soltelix.labscapture

/**
 * One capture moment, frozen as a value.
 */
data class CaptureStamp(
    /** null = no shot time known. */
    val shotAtMillis: Long?,
    val cameraClockOffset: Int,
    /** null = no group assigned. */
    val group: GroupAssignment?,
) {
    /**
     * Null whenever group is null, because no separate id is stored.
     */
    val groupId: String? get() = group?.groupId
}
