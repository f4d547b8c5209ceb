package com.soltelix.labscapture

/**
 * Access to a roll's rows for the group service.
 */
interface GroupRollAccess {
    /** The rows of the roll for [eventId]. */
    fun groupRows(eventId: String): List<GroupRollRow>

    /** Stamps [assignment] onto row [id]; null takes the row out of its group. */
    fun stampGroup(id: String, assignment: GroupAssignment?)

    /** Persists the roll's rows now; does nothing by default. */
    suspend fun saveNow() {}
}
