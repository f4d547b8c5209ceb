package com.soltelix.labscapture

/** Always returns no snapshot. */
internal class GroupReconcilerSnapshotClosure : suspend () -> GroupMembership? {
    override suspend fun invoke(): GroupMembership? = null
}
