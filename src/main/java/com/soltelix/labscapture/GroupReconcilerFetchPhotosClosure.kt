package com.soltelix.labscapture

/** Always unavailable. */
internal class GroupReconcilerFetchPhotosClosure : suspend (String) -> List<ReconcileServerPhoto>? {
    /**
     * Ignores groupId; null here means unavailable, not an empty group.
     */
    override suspend fun invoke(groupId: String): List<ReconcileServerPhoto>? = null
}
