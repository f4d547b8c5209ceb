package com.soltelix.labscapture

/** The identity the group keyring is scoped to: normalized account, optional workspace, and event. */
data class GroupOwner(val account: String, val workspaceId: String?, val eventId: String) {
    /** True when [r] has this owner's normalized account and workspace, and this event. */
    fun owns(r: GroupRecord): Boolean =
        DeviceKeyring.normalize(r.account) == account &&
            DeviceKeyring.normalizeWorkspace(r.workspaceId).ifEmpty { null } == workspaceId &&
            r.eventId == eventId

    companion object {
        /**
         * Normalizes the same way owns() does, so a workspace that normalizes to empty is stored
         * as null, the form owns() compares against.
         */
        fun of(account: String, workspaceId: String?, eventId: String) = GroupOwner(
            DeviceKeyring.normalize(account),
            DeviceKeyring.normalizeWorkspace(workspaceId).ifEmpty { null },
            eventId,
        )
        fun of(r: GroupRecord) = of(r.account, r.workspaceId, r.eventId)
    }
}
