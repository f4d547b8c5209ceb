package com.soltelix.labscapture

/**
 * The print size a session opens on: the 4x6 size ([PREFERRED_ID]) when it is
 * enabled, otherwise the first enabled size.
 */
object PrintSizeDefault {
    const val PREFERRED_ID = "s4x6"

    /**
     * The size the screen should open on now that [sizes] is known.
     *
     * Null when there is no decision to make: the saved choice is still
     * enabled, or no size is enabled. A stale choice is replaced, not wiped.
     */
    fun choose(sizes: List<WcmPrintSize>, current: String?): String? {
        // A saved choice that is still enabled is kept, so null means no change.
        if (current != null && sizes.any { it.id == current && it.enabled }) return null
        // The preferred size wins even when it is not first in the list.
        sizes.firstOrNull { it.id == PREFERRED_ID && it.enabled }?.let { return it.id }
        return sizes.firstOrNull { it.enabled }?.id
    }
}
