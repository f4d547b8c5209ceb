package com.soltelix.labscapture

/** Outcome of a help content refresh attempt. */
sealed class HelpRefresh {
    object UpToDate : HelpRefresh()
    object Updated : HelpRefresh()

    /** Refresh skipped on a metered network. */
    object SkippedMetered : HelpRefresh()

    /** Refresh skipped because automatic checks are throttled. */
    object SkippedThrottled : HelpRefresh()

    object Busy : HelpRefresh()
    /**
     * Failed carries a free-text reason; every other outcome is a singleton with no data.
     */
    data class Failed(val why: String) : HelpRefresh()
}
