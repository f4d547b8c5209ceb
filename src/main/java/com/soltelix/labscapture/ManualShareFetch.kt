package com.soltelix.labscapture

/** Outcome of fetching one share link's status. */
sealed class ManualShareFetch {
    /**
     * Only a share that is both reachable and present yields a status.
     */
    data class Status(val status: ManualShareStatus) : ManualShareFetch()

    /** The share is gone. */
    object Gone : ManualShareFetch()

    /** The status could not be reached. */
    object Unreachable : ManualShareFetch()
}
