package com.soltelix.labscapture

internal object CameraBar {
    /** The count in the review button's badge: nothing at zero, the count itself, and `99+`
     *  above 99. */
    fun badge(count: Int): String = when {
        // Negative counts also produce an empty badge.
        count <= 0 -> ""
        // 99 shows as "99", and 100 or more shows as "99+".
        count > 99 -> "99+"
        else -> count.toString()
    }
}
