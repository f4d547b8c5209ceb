package com.soltelix.labscapture

/**
 * Takes the grouping settings of an event from a freshly fetched event list,
 * keeping every other field of the local event as it is.
 */
object GroupFlagRefresh {
    /** Merges only the grouping flags of an already-fetched event list. */
    fun refreshing(current: EventDto, fresh: List<EventDto>): EventDto? {
        // An event missing from the fetched list returns null, the same result as when nothing
        // changed.
        val live = fresh.firstOrNull { it.id == current.id } ?: return null
        val changed = live.groupMode != current.groupMode ||
            live.groupIdleMinutes != current.groupIdleMinutes
        // Only the two grouping fields are compared, so differences in any other field never
        // produce an update.
        if (!changed) return null
        return current.copy(
            groupMode = live.groupMode,
            groupIdleMinutes = live.groupIdleMinutes,
        )
    }

    /**
     * Applies [refreshing] only when [live] still matches the captured
     * snapshot: same event ID, same account, and same workspace partition.
     */
    fun update(
        snapshotEventId: String,
        snapshotAccount: String,
        snapshotWorkspaceId: String?,
        live: EventDto?,
        liveAccount: String,
        liveWorkspaceId: String?,
        fresh: List<EventDto>,
    ): EventDto? {
        if (live == null || live.id != snapshotEventId) return null
        if (liveAccount != snapshotAccount) return null
        // Workspace IDs are compared after normalizing both, so two raw values that normalize
        // alike count as the same partition.
        if (DeviceKeyring.normalizeWorkspace(liveWorkspaceId) !=
            DeviceKeyring.normalizeWorkspace(snapshotWorkspaceId)
        ) {
            return null
        }
        // This merges into the live event, not the snapshot, so local edits made since the
        // snapshot are kept.
        return refreshing(live, fresh)
    }
}
