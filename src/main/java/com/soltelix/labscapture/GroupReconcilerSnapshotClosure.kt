package com.soltelix.labscapture

/** Always returns no snapshot. */
internal class GroupReconcilerSnapshotClosure : suspend () -> ReconcileSnapshot? {
    /**
     * Callers get null, the same as when no snapshot exists.
     */
    override suspend fun invoke(): ReconcileSnapshot? = null
}
