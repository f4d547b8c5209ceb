/*
 * Names the three event tabs and maps each to a different display label.
 */
package com.soltelix.labscapture

enum class EventTab {
    LIVE,
    UPCOMING,
    PAST,
    ;

    val displayLabel: String
        get() = when (this) {
            LIVE -> "Active"
            UPCOMING -> "Scheduled"
            PAST -> "Completed"
        }
}
