package com.soltelix.labscapture.redesign

/**
 * Compile-time constants, so branches on them are inlined at each use.
 */
object RedesignBuild {
    /** Whether the dark theme is enabled. */
    const val DARK_ENABLED = false

    const val FINISH_PROVEN_SAFE = true
}
