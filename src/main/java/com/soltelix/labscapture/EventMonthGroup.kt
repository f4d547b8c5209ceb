/*
 * Holds one month's events for a list section, as built by EventDto.groupedByMonth.
 */
package com.soltelix.labscapture

data class EventMonthGroup(
    val id: String,
    val label: String,
    val events: List<EventDto>,
)
