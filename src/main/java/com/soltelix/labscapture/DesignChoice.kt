package com.soltelix.labscapture

import android.content.SharedPreferences

/**
 * Which design the user is on: the updated design unless the per-install
 * "classicDesign" preference is set.
 */
object DesignChoice {
    /** True when the install has opted back into the classic design. */
    fun classic(prefs: SharedPreferences): Boolean = prefs.getBoolean("classicDesign", false)

    /** The value reported for the design choice. */
    fun reportValue(classic: Boolean): String = if (classic) "classic" else "updated"
}
